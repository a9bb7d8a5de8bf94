/*
 * Tracks concurrent requests per application around a service call and rejects calls when the
 * license is invalid or its concurrency limit is exceeded. beforeComplete enters the current
 * thread into the application's ConcurrencyManager and afterComplete exits it. Both use the same
 * condition, so the pair must bracket each call for the count to stay right.
 */
package com.peldelia.access.client.impl.context;

import com.allavan.access.client.IServiceHandler;
import com.allavan.access.client.MessageContext;
import com.allavan.access.client.exception.EOSAccessRuntimeException;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.l7e.ConcurrencyManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;

import java.util.Properties;

public class ServiceConcurrentManagerHandler implements IServiceHandler {
	
	private static final Logger logger = TraceLoggerFactory.getLogger(ServiceConcurrentManagerHandler.class);

	public void afterComplete(MessageContext context) {
		Properties clientEnv=  (Properties)context.getReq().getParam("channelEnv");
		boolean needLicenseManaged = false;
		if(clientEnv!=null && clientEnv.getProperty("needLicenseManaged")!=null){
			needLicenseManaged = true;
		}
		// Calls without an "isLocalCall" param are always counted; local calls are counted only
		// when the client env carries "needLicenseManaged".
		if( needLicenseManaged || context.getReq().getParam("isLocalCall")==null){
		    String appName = ApplicationContext.getInstance().getAppName();
			ConcurrencyManager.getInstance(appName).exit(this.getRequstUniqueID(context));			
		}
	}
	
	public void beforeComplete(MessageContext context) throws Exception {
		Properties clientEnv=  (Properties)context.getReq().getParam("channelEnv");
		boolean needLicenseManaged = false;
		if(clientEnv!=null && clientEnv.getProperty("needLicenseManaged")!=null){
			needLicenseManaged = true;
		}		
		if( needLicenseManaged || context.getReq().getParam("isLocalCall")==null){
		    String appName = ApplicationContext.getInstance().getAppName();
			// Entry happens before the license checks, so a rejected call has already been counted
			// and is released only if afterComplete later runs for it.
			ConcurrencyManager.getInstance(appName).entry(this.getRequstUniqueID(context));
			
			boolean validLicense = ImprimaturMgr.isValid();
			if( ! validLicense){
				logger.error(ImprimaturMgr.getInvalidReason());
				throw new EOSAccessRuntimeException(ImprimaturMgr.getInvalidReason());
			}
			
			long concurrentCnt = ConcurrencyManager.getInstance(appName).getConcurrencyCount();
			// The count is passed as a decimal string: for example, 12 becomes "12" and is checked
			// against the "concurrency" component.
			if(!ImprimaturMgr.checkComponent("concurrency", ""+concurrentCnt)){
				logger.error("Current request's concurrency "+concurrentCnt+" users exceeded the "+ImprimaturMgr.getAuthorizedConcurrency());
				throw new EOSAccessRuntimeException(EOSAccessRuntimeException.CLIENT_12000016);
			}
		}
		
	}
	
	/**
	 * The id comes from the current thread alone, so entry and exit match only when both run on
	 * the same thread.
	 */
	private String getRequstUniqueID(MessageContext context){
		return Thread.currentThread().toString()+"_"+Thread.currentThread().getId();
	}
	
}
