/* Stand-in for the platform's runtime listener: told when the application starts and stops. */
package com.allavan.runtime.core;

public interface IRuntimeListener {

	void start(RuntimeEvent event);

	void stop(RuntimeEvent event);
}
