/*
 * Subscribes a DispatchMessageListener to the cache's delete, expiry and session-creation channel
 * patterns. It uses the cache operation taken from the session manager given to the constructor.
 */
package com.peldelia.access.session.listener;

import com.allavan.common.distributedcache.IDistributedCacheOperation;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.access.session.SessionManager;

import java.util.HashSet;
import java.util.Set;

public class SubscriptionThread implements Runnable {
	private static Logger logger = TraceLoggerFactory.getLogger(SubscriptionThread.class);
	
	public static String EXPIRED_CHANNEL = "__keyevent@*:expired";
	public static String DELETE_CHANNEL = "__keyevent@*:del";
	public static String CREATE_CHANNEL = "session:created:*";
	
	/**
	 * Also used by DispatchMessageListener to decode channel names and message bodies.
	 */
	public static String ENCODE = "UTF-8";
	
	/**
	 * Both static fields are overwritten by each constructor call, so the latest manager applies
	 * to every instance.
	 */
	private static IDistributedCacheOperation cacheOperation = null;
	private static SessionManager sessionManager = null;
	
	private Set<String> patterns;
	
	public SubscriptionThread(SessionManager sessionManager){
		SubscriptionThread.sessionManager =  sessionManager;
		SubscriptionThread.cacheOperation = sessionManager.getCacheOperation();
	}
	
	public void run() {
		patterns = new HashSet<String>();
		patterns.add(DELETE_CHANNEL);
		patterns.add(EXPIRED_CHANNEL);
		patterns.add(CREATE_CHANNEL);
		DispatchMessageListener listener = new DispatchMessageListener(sessionManager);
		cacheOperation.psubscribe(listener, patterns.toArray(new String[patterns.size()]));
	}
	
}
