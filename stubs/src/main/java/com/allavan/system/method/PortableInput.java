/* Stand-in for the platform's portable method call: a plain target/method/arguments value. */
package com.allavan.system.method;

public class PortableInput implements IPortableInput {

	private static final long serialVersionUID = 1L;

	private final String targetName;
	private final String methodName;
	private final Object[] args;

	public PortableInput(String targetName, String methodName, Object[] args) {
		this.targetName = targetName;
		this.methodName = methodName;
		this.args = args;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getArgs() {
		return args;
	}
}
