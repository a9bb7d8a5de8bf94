/*
 * Guards each HTTP request and then hands it to the configured processor instead of passing it
 * further down the chain. Requests for the over-limit page go straight to the chain. All other
 * requests, except those ending in /common.remote, are registered with the application's
 * concurrency manager under a per-thread key and deregistered in the finally block. In between, it
 * waits for the XSD model load, rejects the request if the license is invalid, and forwards to the
 * over-limit page when the concurrency count fails the license check.
 */
package com.peldelia.access.http.impl;

import com.allavan.access.http.IProcessor;
import com.allavan.access.http.IWebInterceptor;
import com.allavan.access.http.IWebInterceptorChain;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.l7e.ConcurrencyManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.data.sdo.startup.XSDModelLoader;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessorWebInterceptor implements IWebInterceptor {

	private static final Logger logger = TraceLoggerFactory.getLogger(ProcessorWebInterceptor.class);

	/**
	 * Wait for the XSD model load in seconds; doIntercept multiplies it by 1000, so a value of 5
	 * gives a 5000 ms wait.
	 */
	public static int suspend =0;//单位秒
	private IProcessor processor;
	
    public void doIntercept(HttpServletRequest request,
    		HttpServletResponse response,
    		IWebInterceptorChain interceptorChain)
            throws IOException, ServletException{

    	String exceedPrPage="/common/outofmaxrequest.jsp";
    	// Key for entry and exit, built from the thread's description and id, so the finally block
    	// removes the same registration this thread made.
    	String currencyUniqueObj=Thread.currentThread().toString()+"_"+Thread.currentThread().getId();
        try {
        	
        	// Requests for the over-limit page bypass counting, licensing and the processor and
        	// simply continue down the chain.
        	if(request.getRequestURI()!=null&&request.getRequestURI().endsWith(exceedPrPage)){
        		interceptorChain.doIntercept(request, response);
        		return;
        	}else{
        		if(!request.getRequestURI().endsWith("/common.remote")){
        			String appName = ApplicationContext.getInstance().getAppName(); 
        			ConcurrencyManager.getInstance(appName).entry(currencyUniqueObj); 
        		}
        	}
        		
            XSDModelLoader.waitLoadXSD(1000L*suspend);
            if(!XSDModelLoader.isLoadFinished()){
            	logger.warn("wait resource load time out!");
            }
            
        	boolean validLicense = ImprimaturMgr.isValid(); 
    		if(!validLicense){
    			logger.error(ImprimaturMgr.getInvalidReason());
    			throw new ServletException(ImprimaturMgr.getInvalidReason());
    		}
    		String appName = ApplicationContext.getInstance().getAppName(); 
    		// The count read here already includes this request, since entry ran above unless the
    		// URI ends in /common.remote.
    		long concurrentCnt =ConcurrencyManager.getInstance(appName).getConcurrencyCount(); 
            if (!ImprimaturMgr.checkComponent("concurrency", "" + concurrentCnt)) {
    			logger.error("Current request users "+concurrentCnt+" exceeded the "+ImprimaturMgr.getAuthorizedConcurrency()+" limit, forward nextViewPath is :"+exceedPrPage); 
    			request.getRequestDispatcher(exceedPrPage).forward(request, response);
    			return;
    		}
    		processor.process(request, response);
        } finally {       
        	// This test mirrors the entry condition above, so exit is called only for keys that
        	// were entered.
        	if(!(request.getRequestURI()!=null&&request.getRequestURI().endsWith(exceedPrPage))&&!request.getRequestURI().endsWith("/common.remote")){
        		String appName = ApplicationContext.getInstance().getAppName(); 
        		ConcurrencyManager.getInstance(appName).exit(currencyUniqueObj);
            }   
        }
    }

	/**
     * @return the processor
     */
    public IProcessor getProcessor() {
    	return processor;
    }

	/**
     * @param processor the processor to set
     */
    public void setProcessor(IProcessor processor) {
    	this.processor = processor;
    }

}
