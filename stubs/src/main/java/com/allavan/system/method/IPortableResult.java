/* Stand-in for the platform's portable method result: the return value or the failure of a call. */
package com.allavan.system.method;

import java.io.Serializable;

public interface IPortableResult extends Serializable {

	Object getResult();

	/** The failure of the call (the target's own exception when the method threw), else null. */
	Throwable getException();
}
