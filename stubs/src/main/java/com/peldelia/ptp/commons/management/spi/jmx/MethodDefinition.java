/* Stand-in for the platform's JMX call definition: one getAttribute, setAttribute or invoke on an MBean. */
package com.peldelia.ptp.commons.management.spi.jmx;

import java.io.Serializable;

public class MethodDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String GET_ATTRIBUTE = "getAttribute";
	public static final String SET_ATTRIBUTE = "setAttribute";
	public static final String INVOKE = "invoke";

	private final String objectName;
	private final String kind;
	private final String name;
	private final Object[] params;
	private final String[] signature;

	/**
	 * kind is one of the constants; name is the attribute or operation; setAttribute takes the
	 * value as params[0]; invoke takes params and signature (class names of the parameters).
	 */
	public MethodDefinition(String objectName, String kind, String name, Object[] params, String[] signature) {
		this.objectName = objectName;
		this.kind = kind;
		this.name = name;
		this.params = params;
		this.signature = signature;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public Object[] getParams() {
		return params;
	}

	public String[] getSignature() {
		return signature;
	}
}
