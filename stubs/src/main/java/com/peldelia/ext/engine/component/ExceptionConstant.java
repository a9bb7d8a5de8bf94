/* Stand-in for the platform's logic component error codes. */
package com.peldelia.ext.engine.component;

public class ExceptionConstant {

	/** No logic component of that name. */
	public static final String LogicComponentException_16101006 = "16101006";
}
