/* Stand-in for the platform's logic component: a named unit whose logic flows are run by name. */
package com.allavan.engine.component;

public interface ILogicComponent {

	/** Runs the logic flow bizName of this component with args and returns its result. */
	Object invoke(String bizName, Object[] args) throws Throwable;
}
