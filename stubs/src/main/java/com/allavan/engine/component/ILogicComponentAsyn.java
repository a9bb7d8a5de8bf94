/* Stand-in for the platform's asynchronous logic component: resumes a suspended logic flow. */
package com.allavan.engine.component;

import com.peldelia.ext.engine.core.IBizRuntimeContext;

public interface ILogicComponentAsyn extends ILogicComponent {

	void resumeBizLogic(IBizRuntimeContext context) throws Throwable;

	/** Resumes the flow with the failure of the step it waited for. */
	void resumeBizLogic(IBizRuntimeContext context, Throwable exception) throws Throwable;
}
