/*
 * Routes cache messages to the session manager. A creation message carries a serialized Session
 * that is deserialized and passed on, while delete and expiry notifications carry a key name. From
 * that key a session id is cut and reported as destroyed.
 */
package com.peldelia.access.session.listener;

import com.allavan.common.distributedcache.IMessage;
import com.allavan.common.distributedcache.IMessageListener;
import com.peldelia.access.session.Session;
import com.peldelia.access.session.SessionManager;
import com.peldelia.common.distributedcache.utils.DataSerializeUtils;

import java.io.UnsupportedEncodingException;

public class DispatchMessageListener implements IMessageListener {
	/**
	 * Static, so the manager given to the most recent constructor serves every instance.
	 */
	private static SessionManager sessionManager = null;
	
	public DispatchMessageListener(SessionManager sessionManager){
		DispatchMessageListener.sessionManager = sessionManager;
	}
	
	public void onMessage(IMessage message, byte[] pattern) {
		String channel = transToString(message.getChannel());
		if (channel.startsWith("session:created")){
			Session session = (Session)DataSerializeUtils.objectDeserialized(message.getBody());
			sessionManager.fireSessionCreatedListener(session);
		} else if (channel.endsWith("del") || channel.endsWith("expired")){
			String messageBody = transToString(message.getBody());
			if (messageBody.startsWith(SessionManager.SESSION_ID_PREFIX)){
				// Drops the prefix plus one more character, so a body of prefix, one separator
				// character and id yields just the id.
				String sessionId = messageBody.substring(SessionManager.SESSION_ID_PREFIX.length() + 1, messageBody.length());
				sessionManager.fireSessionDesroyedListener(sessionId);
			}
		}
	}
	
	public String transToString(byte[] bytes){
		String str = "";
		try {
			str = new String(bytes, SubscriptionThread.ENCODE);
		} catch (UnsupportedEncodingException e){
			str = "";
		}
		return str;
	}
}
