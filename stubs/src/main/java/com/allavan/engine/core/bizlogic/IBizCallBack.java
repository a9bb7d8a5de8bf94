/* Stand-in for the platform's logic flow callback: told the outcome of an asynchronous flow. */
package com.allavan.engine.core.bizlogic;

public interface IBizCallBack {

	void callBack(BizResult result) throws Throwable;
}
