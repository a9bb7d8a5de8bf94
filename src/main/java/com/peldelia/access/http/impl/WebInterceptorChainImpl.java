/*
 * Runs a list of interceptors in order; each one receives this chain and calls doIntercept on it
 * to pass control to the next. Once the list is used up, the request goes to the servlet filter
 * chain if one is set.
 */
package com.peldelia.access.http.impl;

import com.allavan.access.http.IWebInterceptor;
import com.allavan.access.http.IWebInterceptorChain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebInterceptorChainImpl implements IWebInterceptorChain {
    
    private List<IWebInterceptor> interceptors = new ArrayList<IWebInterceptor>();

	private static final int DEFAULT_IDX=-1;
	
	/**
	 * Index of the next interceptor to run; it only grows and is not reset in this class, so one
	 * instance walks its list once.
	 */
	private int pos=0;
    
    public void doIntercept(HttpServletRequest servletrequest,
			HttpServletResponse servletresponse)
			throws IOException, ServletException{
		if (pos == interceptors.size()) {
			if(filterChain!=null)
				filterChain.doFilter(servletrequest,  servletresponse );
			return;
		}
		IWebInterceptor interceptor = interceptors.get(pos);
		pos++;
		interceptor.doIntercept(servletrequest, servletresponse, this);
    	
    }


	public void addInterceptor(int idx, IWebInterceptor interceptor) {
		// -1 appends to the end. An index the list rejects, such as 5 on a list of two or any
		// other negative, is caught and also appends.
		if (DEFAULT_IDX == idx) {
			interceptors.add(interceptor);
		} else {
			try {
				interceptors.add(idx, interceptor);
			} catch (IndexOutOfBoundsException ioe) {
				interceptors.add(interceptor);
			}
		}
	}

	public void addInterceptor(IWebInterceptor interceptor) {
		addInterceptor(DEFAULT_IDX, interceptor);
	}

    public FilterChain getFilterChain() {
    	return filterChain;
    }

    public void setFilterChain(FilterChain filterChain) {
    	this.filterChain = filterChain;
    }
    

    private FilterChain filterChain; 
	 
}
