/*
 * Serves JMX method calls posted over HTTP. The body must be one Java-serialized MethodDefinition,
 * read through a stream that resolves only allow-listed class names, run by a
 * ServerJMXServiceSkeleton, and answered with a Java-serialized ResultDefinition. Failures while
 * reading or running the call go back to the client inside that result rather than as HTTP errors.
 * Only a non-POST request raises a ServletException, and a reply that cannot be written is just
 * logged.
 */
package com.peldelia.access.client.impl.processor;

import com.allavan.access.http.IProcessor;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.access.http.ExceptionObject;
import com.peldelia.ptp.commons.management.spi.jmx.MethodDefinition;
import com.peldelia.ptp.commons.management.spi.jmx.ResultDefinition;
import com.peldelia.ptp.commons.management.spi.jmx.server.ServerJMXServiceSkeleton;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JmxServiceProcessor implements IProcessor {
	
    private static final Logger log = TraceLoggerFactory.getLogger(JmxServiceProcessor.class);

    /**
     * Held for whoever configures the processor; process never reads it.
     */
    private  String requestSuffix;
    
    /**
     * One skeleton per processor, created in the constructor and used by every request this
     * instance serves.
     */
    private ServerJMXServiceSkeleton service = null;

    /**
     * The classes a posted call may hold: the call itself, its names and plain values.
     */
    private static final Set<String> CALL_CLASSES = new HashSet<String>(Arrays.asList(
    		MethodDefinition.class.getName(), "javax.management.ObjectName", "java.lang.String", "java.lang.Number",
    		"java.lang.Boolean", "java.lang.Character", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
    		"java.lang.Long", "java.lang.Float", "java.lang.Double", "[Ljava.lang.Object;", "[Ljava.lang.String;",
    		"[Z", "[B", "[C", "[S", "[I", "[J", "[F", "[D"));

    public JmxServiceProcessor() {
    	service = new ServerJMXServiceSkeleton("http");
    }

	public void setRequestSuffix(String requestSuffix) {
		this.requestSuffix = requestSuffix;
	}
	
	public String getRequestSuffix() {
		return requestSuffix;
	}
	
	public void process(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

        // Checked before the try, so a wrong method reaches the container as a ServletException
        // instead of a serialized result.
        if (! "POST".equalsIgnoreCase(request.getMethod()))
            throw new ServletException("Caucho protocol requires POST");

        try {
        	// Created before reading so that a failure at any later step still has a result object
        	// to carry the exception back.
        	ResultDefinition resultDef = new ResultDefinition();
            try {
                ObjectInputStream  requestIn = new ObjectInputStream(request.getInputStream()) {
                	@Override
                	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                		// Names match exactly, so a subclass of an allowed class, such as
                		// BigDecimal for Number, is refused; array classes use JVM form, for
                		// example "[I" for int[].
                		if (!CALL_CLASSES.contains(desc.getName())) {
                			throw new InvalidClassException(desc.getName(), "Unexpected class in JMX call");
                		}
                		return super.resolveClass(desc);
                	}

                	@Override
                	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                		// Dynamic proxies are refused whatever interfaces they name.
                		throw new InvalidClassException("Unexpected proxy class in JMX call");
                	}
                };
                MethodDefinition methodDef = (MethodDefinition)requestIn.readObject();
                service.service(request.getRequestURL().toString(), methodDef, resultDef);
            }
            catch (InvocationTargetException t) { 
            	// Unwraps the reflective wrapper so the client sees the exception the invoked
            	// method itself threw.
            	resultDef.setException(t.getTargetException());
            } catch (Throwable t) {
            	// Anything else, including a refused class or a malformed stream, is returned in
            	// the result too.
            	resultDef.setException(t);
            }

            ObjectOutputStream objOut = new ObjectOutputStream(response.getOutputStream());
            objOut.writeObject(resultDef);
            objOut.flush();
        } catch (Throwable e) {
            // Reached when the reply cannot be written; the client then gets no serialized result.
            log.error(e);
        }
		
	}

	

	public void processException(HttpServletRequest request,
			HttpServletResponse response, ExceptionObject exObj)
			throws IOException, ServletException {
		// Wraps the captured throwable in a ServletException for the container to handle.
		throw new ServletException(exObj.getThrowable());
	}

}
