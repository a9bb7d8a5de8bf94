/* Stand-in for the platform's configuration handler: loads a model, saves it and applies it to the running code. */
package com.allavan.common.config.mbean;

public interface IConfigHandler<M extends IConfigModel> {

	M doLoad();

	void doSave(M model);

	void doApply(M model);
}
