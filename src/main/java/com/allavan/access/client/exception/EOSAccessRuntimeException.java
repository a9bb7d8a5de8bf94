/*
 * Every constructor forwards its arguments unchanged to EOSRuntimeException. The CLIENT_ constants
 * below hold the ids that callers pass as errorId.
 */
package com.allavan.access.client.exception;

import com.allavan.system.exception.EOSRuntimeException;

/**
 * Unchecked access-client error identified by an error id, optionally with a message, parameters
 * and cause.
 */
public class EOSAccessRuntimeException extends EOSRuntimeException {
    private static final long serialVersionUID = 1L;

    public EOSAccessRuntimeException(String errorId) {
        super(errorId);
    }

    public EOSAccessRuntimeException(String errorId, Throwable t) {
        super(errorId, t);
    }

    public EOSAccessRuntimeException(String errorId, String message) {
        super(errorId, message);
    }

    public EOSAccessRuntimeException(String errorId, String message, Throwable t) {
        super(errorId, message, t);
    }

    /**
     * parameters go to the superclass together with the id, with no message string.
     */
    public EOSAccessRuntimeException(String errorId, Object[] parameters, Throwable t) {
        super(errorId, parameters, t);
    }

    /**
     * Each constant's value is the digits of its own name; for example, CLIENT_12000010 holds
     * "12000010". The constants are public and static, so callers read them without an instance.
     */
    public static String CLIENT_12000010 = "12000010";

    public static String CLIENT_12000020 = "12000020";

    public static String CLIENT_12000030 = "12000030";

    public static String CLIENT_12000040 = "12000040";

    public static String CLIENT_12000050 = "12000050";

    public static String CLIENT_12000060 = "12000060";

    public static String CLIENT_12000070 = "12000070";

    public static String CLIENT_12000080 = "12000080";

    public static String CLIENT_12000090 = "12000090";

    public static String CLIENT_12000091 = "12000091";

    public static String CLIENT_12000092 = "12000092";

    public static String CLIENT_12000011 = "12000011";

    public static String CLIENT_12000012 = "12000012";

    public static String CLIENT_12000013 = "12000013";
    
    public static String CLIENT_12000014 = "12000014";
    
    public static String CLIENT_12000015 = "12000015";
    
    public static String CLIENT_12000016 = "12000016";
    
}
