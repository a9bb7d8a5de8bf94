/*
 * Resumes a suspended asynchronous business-logic call: it locates the component through a fresh
 * ServiceContext and hands it the runtime context, with or without an exception. Any failure, in
 * lookup or in resume, goes to the context's callback as a BizResult marked as an exception. It is
 * thrown as EOSRuntimeException instead when there is no callback or the callback itself fails.
 */
package com.allavan.access.client.bizlogic;

import com.allavan.access.client.ServiceContext;
import com.allavan.engine.component.ILogicComponentAsyn;
import com.allavan.engine.core.bizlogic.BizResult;
import com.allavan.engine.core.bizlogic.IBizCallBack;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.engine.core.IBizRuntimeContext;

/**
 * 异步调用bizlogic辅助类。
 * 
 */
public class AsynLogicHelper {

	public static void resumeBiz (IBizRuntimeContext context) {
		try {		
			// Drops the last two dot-separated parts; for example "com.x.Order.submit" gives
			// "com.x.Order", then "com.x". A name with fewer than two dots makes substring throw,
			// and the catch below reports that like any other failure.
			String qName = context.getName();
			// 去掉后面方法后缀
			qName = qName.substring(0, qName.lastIndexOf("."));
			// 去掉类名后缀
			String fullName = qName.substring(0, qName.lastIndexOf("."));
			
			// A no-argument ServiceContext has no repository host and no API-set config, so the
			// component is resolved through ServiceEndpointFactory with type "biz".
			ServiceContext ctx = new ServiceContext();			
			ILogicComponentAsyn component = (ILogicComponentAsyn) ctx
				.locateBizLogic(fullName);
			component.resumeBizLogic(context);
		} catch (Throwable e) {
			IBizCallBack callBack = context.getBizCallBack();
			if (callBack == null) {
				throw new EOSRuntimeException(e);
			}
			BizResult subResult = new BizResult();
			subResult.setException(true);
			subResult.setThrowable(e);			
			try {
				callBack.callBack(subResult);
			} catch (Throwable e1) {
				throw new EOSRuntimeException(e1);
			}
		}
	}
	
	/**
	 * Same name derivation and error handling as the one-argument form; exception is passed on to
	 * the component's resumeBizLogic.
	 */
	public static void resumeBiz (IBizRuntimeContext context, Throwable exception) {		
		try {
			String qName = context.getName();
			qName = qName.substring(0, qName.lastIndexOf("."));
			String fullName = qName.substring(0, qName.lastIndexOf("."));
			
			ServiceContext ctx = new ServiceContext();			
			ILogicComponentAsyn component = (ILogicComponentAsyn) ctx
				.locateBizLogic(fullName);
			component.resumeBizLogic(context, exception);
		} catch (Throwable exceptionTmp) {
			IBizCallBack callBack = context.getBizCallBack();
			if (callBack == null) {
				throw new EOSRuntimeException(exceptionTmp);
			}
			BizResult subResult = new BizResult();
			subResult.setException(true);
			subResult.setThrowable(exceptionTmp);			
			try {
				callBack.callBack(subResult);
			} catch (Throwable e1) {
				throw new EOSRuntimeException(e1);
			}
		}
	}
}
