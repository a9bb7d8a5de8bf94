/*
 * Groups download request parameters and an ObjectInputStream as package-private fields, all
 * starting as null, with only a no-argument constructor.
 */
package com.peldelia.access.http.impl.processor;

import java.io.ObjectInputStream;

/**
 * POJO To Save Param Info
 */
public class ParamPOJO {

	String includes = null;
	String excludes = null;
	String username = null;
	String password = null;
	String remoteIP = null;
	String requesterAppName = null;
	String requesterIp = null;
	String requesterPort = null;
	String fileName = null;
	String typeName=null;
	ObjectInputStream inObject = null;
	
	public ParamPOJO() {
		
	}
}
