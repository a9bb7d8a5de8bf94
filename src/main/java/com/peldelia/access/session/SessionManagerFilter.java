/*
 * Servlet filter that, when the DistributeCache configuration turns it on, sends each request's
 * session handling through a lazily built SessionManager. It starts one subscription thread on
 * first use and wraps the request so that getSession reaches the manager. After the chain runs, it
 * notifies the request's subject so that sessions get saved. When the filter is off, requests pass
 * through unchanged.
 */
package com.peldelia.access.session;

import com.allavan.common.distributedcache.IDistributedCacheOperation;
import com.allavan.foundation.eoscommon.ConfigurationUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.access.session.listener.SubscriptionThread;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class SessionManagerFilter implements Filter {

	private volatile SessionManager sessionManager;
	// 通过配置文件判断是否开启session管理器
	private String isOpenSessionManager;
	private volatile boolean subcriptionFlag = false;

	private SessionManager getSessionManager() {
		// Double-checked locking on the volatile field builds one manager per filter instance on
		// first use.
		if (sessionManager == null) {
			synchronized (SessionManagerFilter.class) {
				if (sessionManager == null) {
					sessionManager = new SessionManager();
				}
			}
		}
		return sessionManager;
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletReponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletReponse;
		
		// 通过配置文件判断是否开启session管理器，值为true时开启，否则不开启session管理器
		if(StringUtils.equalsIgnoreCase(isOpenSessionManager, String.valueOf(Boolean.TRUE))){
			// 注册订阅创建Session消息
			if (!subcriptionFlag) {
				synchronized (this) {
					// Checked again under the lock, so concurrent first requests start only one
					// thread.
					if (!subcriptionFlag) {
						SubscriptionThread subcriptionThread = new SubscriptionThread(getSessionManager());
						Thread thread = new Thread(subcriptionThread);
						thread.start();
						subcriptionFlag = true;
					}
				}
			}		
			
			// 观察者模式的发布订阅用于Session的存储
			RequestEventSubject eventSubject = new RequestEventSubject();
			SessionHttpServletRequestWrapper requestWrapper = new SessionHttpServletRequestWrapper(
					request, response, eventSubject, getSessionManager());
			
			// The finally block makes sessions save even when the chain throws; the cached
			// attribute is removed afterward.
			try {
				// 继续执行剩下的Filter
				chain.doFilter(requestWrapper, response);
			} finally {
				// 通知Subject请求执行完成
				eventSubject.completed(requestWrapper, response);
				SessionManager sessionManager = getSessionManager();
				requestWrapper.removeAttribute(sessionManager.REQUEST_SESSION);
			}
		}else{
			// 不开启session管理器的情况下，直接执行剩下的Filter
			chain.doFilter(request, response);
		}		
	}

	@Override
	public void init(FilterConfig chain) throws ServletException {
		// 通过配置文件判断是否开启session管理器
		if(StringUtil.isNullOrBlank(isOpenSessionManager)){
	    	// Read only while no value has been set yet.
	    	isOpenSessionManager = ConfigurationUtil.getUserConfigSingleValue("DistributeCache", "DistributeSession", "IsOpen");
		}				
	}

	@Override
	public void destroy() {
		// getSessionManager builds a manager here if no request has created one.
		IDistributedCacheOperation cacheOperation = getSessionManager().getCacheOperation();
		cacheOperation.close();
		getSessionManager().listenerContainer.shutdown();
	}
}
