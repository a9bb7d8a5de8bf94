/* Stand-in for the platform's logic flow run context: names the suspended flow and its callback. */
package com.peldelia.ext.engine.core;

import com.allavan.engine.core.bizlogic.IBizCallBack;

import java.io.Serializable;

public interface IBizRuntimeContext extends Serializable {

	/** The qualified name of the running step, "<component>.<flow>.<step>". */
	String getName();

	/** Who is told the outcome, or null. */
	IBizCallBack getBizCallBack();
}
