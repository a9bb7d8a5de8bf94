/* Stand-in for the platform's portable method call: what a remote caller sends to be run here. */
package com.allavan.system.method;

import java.io.Serializable;

public interface IPortableInput extends Serializable {

	/** Class name of the target; it is instantiated with its public no-arg constructor. */
	String getTargetName();

	/** Public method of the target, found by name and argument count. */
	String getMethodName();

	Object[] getArgs();
}
