/*
 * Deprecated no-op handler: the constructor ignores its location, doApply and doSave do nothing,
 * and doLoad always returns null.
 */
package com.allavan.access.client.mbean;

import com.allavan.common.config.mbean.IConfigHandler;

@Deprecated
public class HandleAccessConfigHandler implements IConfigHandler<HandleAccessConfigModel>{
	
	public static final String TAGNAME = "handler";
	
	public HandleAccessConfigHandler(String location){
		
	}
	
	public void doApply(HandleAccessConfigModel model){

	}

	public HandleAccessConfigModel doLoad(){
		return null;
	}

	public void doSave(HandleAccessConfigModel model){

	}
}
