/*
 * Stores HTTP sessions in a shared distributed cache, keyed by a session id carried in the
 * JSESSIONID cookie. getSession first checks the request attribute, then loads the cookie's id
 * from the cache, and otherwise creates a new id and cookie. Each returned session gets an
 * invalidation listener and an end-of-request observer. When the request completes, new or changed
 * sessions are written back with the inactivity limit as cache expiry, and new ones are published
 * on a creation channel. The timeout and the HttpSessionListener classes are read from web.xml at
 * construction.
 */
package com.peldelia.access.session;

import com.allavan.common.distributedcache.DisCacheOperationFactory;
import com.allavan.common.distributedcache.IDistributedCacheOperation;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.XmlUtil;
import com.peldelia.access.session.listener.SessionListenerContainer;
import com.peldelia.access.session.listener.SubscriptionThread;
import com.peldelia.common.distributedcache.utils.DataSerializeUtils;
import com.peldelia.runtime.core.impl.RuntimeCoreHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Session管理器
 */
public class SessionManager {

	private static Logger logger = TraceLoggerFactory
			.getLogger(SessionManager.class);

	/**
	 * Shared by every instance; the first constructor builds it with the session prefix and later
	 * ones reuse it.
	 */
	private static IDistributedCacheOperation cacheOperation = null;

	public String REQUEST_SESSION = "requestSession";

	public static final String SESSION_ID_COOKIE = "JSESSIONID";

	public static final String SESSION_ID_PREFIX = "Platform:Session";

	/**
	 * Seconds; the constructor replaces it with web.xml's session-timeout converted from minutes.
	 */
	private int maxInactiveInterval = 1800;
	
	private static String WEBXML_PATH = "WEB-INF"+File.separator+"web.xml";

	SessionListenerContainer listenerContainer ;
	
	// 构造初始化
	public SessionManager() {
		if (cacheOperation == null) {
			cacheOperation = DisCacheOperationFactory
					.createDisCacheOperation(SESSION_ID_PREFIX);
		}
		
		listenerContainer = new SessionListenerContainer();
		// The container must exist before parsing, because the parsed listeners are added to it.
		parseWebXML();
	}

	/**
	 * 设置Session的生存时间（单位秒）
	 * 
	 * @param maxInactiveInterval
	 *            session生存时间
	 */
	public void setMaxInactiveInterval(int maxInactiveInterval) {
		this.maxInactiveInterval = maxInactiveInterval;
	}

	/**
	 * 取得Session的外部接口。 获得或创建一个session。
	 * 
	 * @param request
	 *            请求体
	 * @param response
	 *            发送体
	 * @param requestEventSubject
	 *            请求完成事件发布对象
	 * @param create
	 *            不存在是否创建session
	 * 
	 * @return 新session或已有session
	 */
	public Session getSession(SessionHttpServletRequestWrapper request,
			HttpServletResponse response, RequestEventSubject requestEventSubject,
			boolean create) {
		// A session created earlier in this request is returned as-is, so a second call does not
		// create another id and cookie; once invalidated it is not returned.
		Session session = (Session) request.getAttribute(REQUEST_SESSION);
		if (session != null && !session.expired) {
			return session;
		}
		// An expired session from the attribute is dropped, so lookup falls through to the cookie.
		session = null;

		// 取得请求中的sessionID
		String sessionId = getRequestSessionId(request);
		if (StringUtils.isEmpty(sessionId)) {
			// With no cookie id and create false, there is nothing to load or make, so null is
			// returned.
			if (!create) {
				return null;
			}
		}
		
		// 设置session的数据
		if (StringUtils.isNotEmpty(sessionId)) {
            // A cookie id whose cache entry is gone gives null here, which leads to a fresh
            // session when create is true.
            session = loadSession(sessionId);
        }

		if (session == null) {
			if (create) {
				session = createEmptySession(request, response);
				// 放入Attribute便于后续直接使用
				request.setAttribute(REQUEST_SESSION, session);
			}
		} 

		if (session != null) {
			// Runs for both loaded and freshly created sessions, each time this point is reached.
			attachEvent(session, request, response, requestEventSubject);
			return session;
		}

		return null;
	}

	/**
	 * 注册Session的创建事件
	 * 
	 * @param session
	 *            Session对象
	 * @param request
	 *            请求体
	 * @param response
	 *            发送体
	 * @param requestEventSubject
	 *            观察者的Subject对象
	 */
	private void attachEvent(final Session session,
			final SessionHttpServletRequestWrapper request,
			final HttpServletResponse response,
			RequestEventSubject requestEventSubject) {

		// On invalidation the entry is deleted at once, so this request cannot load it again, and
		// the cookie is updated: an expired session gets a Max-Age 0 cookie so the browser drops it.
		session.setListener(new SessionManagerListenerAdaptor() {
			public void onInvalidated(Session session) {
				cacheOperation.del(session.getId());
				saveCookie(session, request, response);
			}
		});

		requestEventSubject.attach(new RequestEventObserver() {
			public void completed(HttpServletRequest servletRequest,
					HttpServletResponse response) {
				// Only new or dirty sessions are written back; an unchanged loaded session costs
				// no cache write, because its expiry was already renewed in loadSession.
				if (session.isNew || session.isDirty) {
					// A new session invalidated during this request was already handled by
					// onInvalidated, so it is skipped; a dirty expired one goes on to saveSession,
					// which deletes it.
					if (session.isNew && session.expired) {
						return;
					}
					// Stamped just before the write, so the stored copy records the end of this
					// request.
					session.lastAccessedTime = System.currentTimeMillis();
					saveSession(session);

				}
			}
		});
	}

	private void saveCookie(Session session,
			SessionHttpServletRequestWrapper request,
			HttpServletResponse response) {
		// Only a new or expired session changes the cookie; otherwise the response is left
		// untouched.
		if (session.isNew || session.expired) {
			Cookie[] cookies = request.getCookies();
			Cookie sessionCookie = null;
			if (cookies != null) {
				// The incoming JSESSIONID cookie object is reused if present; otherwise a fresh
				// one is made.
				for (Cookie cookie : cookies) {
					if (SESSION_ID_COOKIE.equals(cookie.getName())) {
						sessionCookie = cookie;
						break;
					}
				}

			}
			if (sessionCookie == null) {
				sessionCookie = new Cookie(SESSION_ID_COOKIE, null);
			}
			// Using the context path limits the cookie to this application.
			sessionCookie.setPath(request.getContextPath());
			// 设置Timeout时间为0，表示立即删除
			if (session.expired) {
				sessionCookie.setMaxAge(0);
			}
			// 如果是新session，设置cookie的值。
			else if (session.isNew) {
				// -1 keeps the cookie until the browser closes; its value becomes the new id.
				sessionCookie.setMaxAge(-1);
				sessionCookie.setValue(session.getId());
			}
			response.addCookie(sessionCookie);
		}
	}

	/**
	 * 保存Session数据
	 * 
	 * @param session
	 *            寄到外面的session对象
	 */
	public void saveSession(Session session) {
		
		// An expired session's entry is removed instead of written.
		if (session.expired) {
			cacheOperation.del(session.getId());
			// 移除缓存
		} else {
			SessionData sessionData = new SessionData(session);
			// The cache stores a SessionData snapshot, and its expiry in seconds equals the
			// inactivity limit, for example 1800 for a 30-minute timeout.
			cacheOperation.put(session.getId(), sessionData);
			
			// set the expire time
			cacheOperation.setExpireTime(session.getId(), session.getMaxInactiveInterval());
			
			if(session.isNew()){
				String channel = SubscriptionThread.CREATE_CHANNEL+session.getId();
				// Only a new session is published, on CREATE_CHANNEL followed by its id, with the
				// serialized session as the payload.
				cacheOperation.publish(channel, DataSerializeUtils.objectSerialize(session));
			}
		}
	}

	public Session loadSession(String sessionId) {
		SessionData sessionData = (SessionData) cacheOperation.get(sessionId);
		
		if (sessionData != null) {
			// Rebuilds a Session from the cached snapshot and marks it neither new nor dirty, so
			// the end-of-request observer writes nothing unless the session changes.
			Session session = new Session();
			session.creationTime = sessionData.getCreationTime();
			session.id = sessionData.getId();
			session.setMaxInactiveInterval(sessionData.getMaxInactiveInterval());
			session.lastAccessedTime = sessionData.getLastAccessedTime();
			session.setSessionData(sessionData.getData());
			session.isNew = false;
			session.isDirty = false;
			
			// The cache expiry is reset on every load, so a session stays alive while requests
			// keep arriving within the limit.
			cacheOperation.setExpireTime(sessionId, session.getMaxInactiveInterval());
			return session;
		} else {
			return null;
		}
	}

	/**
	 * 取得请求cookie中的session id，不存在时返回null。
	 * 
	 * @param request
	 *            请求体
	 * @return session id，不存在时为null
	 */
	private String getRequestSessionId(SessionHttpServletRequestWrapper request) {
		// The first JSESSIONID cookie wins; no cookies or no match gives null.
		Cookie[] cookies = request.getCookies();
		if (cookies == null || cookies.length == 0) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (SESSION_ID_COOKIE.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * 创建dWork提供的Session部分的接口。 作为默认的Session管理器使用。
	 * 
	 * @param request
	 *            请求体
	 * @param response
	 *            发送体
	 * @return 新的空session
	 */
	public Session createEmptySession(SessionHttpServletRequestWrapper request,
			HttpServletResponse response) {
		Session session = new Session();
		String sessionID = createSessionId();
		session.id = sessionID;
		session.creationTime = System.currentTimeMillis();
		session.maxInactiveInterval = maxInactiveInterval;
		session.isNew = true;
		// cookie存储sessionID
		saveCookie(session, request, response);
		return session;
	}

	private String createSessionId() {
		// A random UUID with its four dashes removed and upper-cased, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/**
	 * 解析web.xml中配置的session超时时间和session listener
	 */
	private void parseWebXML(){
		ServletContext context = RuntimeCoreHelper.getServletContext(); 
		// web.xml is found from the context's real root path plus WEB-INF.
		String webXMLPath = new File(context.getRealPath("/"), WEBXML_PATH).getPath();
		
		Document document  = XmlUtil.parseFile(webXMLPath);
		Element root = XmlUtil.getRoot(document);
		Node node;
		
		//get  session-config
		Node sessionconfig = XmlUtil.findNode(root, "session-config");
		String sessionTimeout = XmlUtil.getNodeValue(sessionconfig, "session-timeout");
		// session-timeout is in minutes, so for example 30 becomes 1800 seconds.
		setMaxInactiveInterval(Integer.parseInt(sessionTimeout)*60);
		
		//get HttpSessionListener
		List<String> listeners = new ArrayList<String>();
		NodeList nodelist = XmlUtil.findNodes(root, "listener");
		// Collects every listener-class value, then keeps only those whose instances are
		// HttpSessionListener.
		for(int i=0;i<nodelist.getLength();i++){
			node = nodelist.item(i);
			String nodevalue = XmlUtil.getNodeValue(node, "listener-class");
			listeners.add(nodevalue);
		}
		
		for(String listener:listeners){
			try {
				@SuppressWarnings("rawtypes")
				Class listenerclass = Class.forName(listener);
				if(listenerclass.newInstance() instanceof HttpSessionListener){
					listenerContainer.addSessionListener((HttpSessionListener)listenerclass.newInstance());
				}
				
			} catch (Exception e) {
				// A class that cannot be loaded or instantiated is logged and skipped, so the
				// remaining listeners are still registered.
				logger.error("Session Manager parse web.xml error!");
			}
		}
	}
	
	public IDistributedCacheOperation getCacheOperation() {
		return cacheOperation;
	}

	public void fireSessionCreatedListener(Session session){
		listenerContainer.fireSessionListener(listenerContainer.LISTENERTYPE_CREATED,session);
	}
	
	public void fireSessionDesroyedListener(String sessionId) {
		// A destroy event has only an id, so listeners get a bare Session that carries just that
		// id.
		Session session = new Session();
		session.id = sessionId;
		listenerContainer.fireSessionListener(listenerContainer.LISTENERTYPE_DESTORYED,session);
	}
}
