/*
 * Request filter that runs the interceptor chain around the container's own filter chain. Each
 * request gets the configured character encoding, and in portal mode a virtual user registered
 * with OnlineUserManager. When a session exists, its MUO data context is bound to the thread
 * before the chain runs and flushed back afterwards. init registers one ProcessorWebInterceptor
 * per suffix in RequstProcessors, then initialises lifecycle interceptors; destroy tears them
 * down. Both reach the manager's private interceptor list by reflection.
 */
package com.allavan.access.http;

import com.allavan.common.muo.VirtualUserObjectTypes;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.UserObject;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.ClassUtil;
import com.peldelia.access.http.impl.HttpHelper;
import com.peldelia.access.http.impl.ProcessorWebInterceptor;
import com.peldelia.access.http.impl.WebInterceptorChainImpl;
import com.peldelia.ext.access.http.processor.MultipartResolver;
import com.peldelia.ext.common.muo.CustomObjectProviderProvider;
import com.peldelia.ext.common.muo.MUODataContextHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

/**
 * 
 * 
 * 请求URL统一处理的过滤器.
 * 
 */
public class InterceptorFilter implements Filter {

	private static final Logger logger = TraceLoggerFactory.getLogger(InterceptorFilter.class);

	/**
	 * Name of the private list inside WebInterceptorManager that init and destroy read by
	 * reflection; if that field is renamed, both only log an error.
	 */
	private static final String INTERCEPTORS_FIELD = "interceptors";

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		try {
			Field field = ClassUtil.getField(WebInterceptorManager.class, INTERCEPTORS_FIELD);
			field.setAccessible(true);
			List<IWebInterceptor> interceptors = (List) field.get(WebInterceptorManager.INSTANCE);
			for (IWebInterceptor interceptor : interceptors) {
				// Each interceptor has its own try, so one failing destroy does not skip the rest.
				if (interceptor instanceof ILifeCycleWebInterceptor) {
					// 处理器的销毁方法只打印异常堆栈信息
					try {
						((ILifeCycleWebInterceptor) interceptor).destroy();
					} catch (Throwable e) {
						logger.error(e);
					}
				}
			}
		} catch (Throwable e) {
			logger.error(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Must precede any parameter read, since the servlet API ignores the encoding once
		// parameters are parsed.
		request.setCharacterEncoding(MultipartResolver.getEncoding());

		// Unlike ControllerServlet, this also sets session and unique id to the session id and
		// logs the user in; UserObjectSessionListener later logs out by that unique id.
		if (UserLoginCheckedFilter.isPortal() && request.getSession().getAttribute("userObject") == null) {
			IUserObject userObject = CustomObjectProviderProvider.getProvider().getVirtualUserObject(VirtualUserObjectTypes.PORTAL_USER);
			((UserObject)userObject).setUserRemoteIP(HttpHelper.getRemoteAddr(request));
			((UserObject)userObject).setSessionId(request.getSession().getId());
			((UserObject)userObject).setUniqueId(request.getSession().getId());
			OnlineUserManager.login(userObject);
			request.getSession().setAttribute("userObject", userObject);
		}

		// Outside portal mode no session may exist, and then no MUO context is bound or flushed.
		HttpSession session = request.getSession(false);
		IMUODataContext muo = null;
		try {
			if (session != null) {
				muo = MUODataContextHelper.create(session);
				DataContextManager.current().setMUODataContext(muo);
			}
			// The cast requires the manager to return WebInterceptorChainImpl; the container chain
			// is attached so that interceptors can pass the request on.
			WebInterceptorChainImpl chain = (WebInterceptorChainImpl) WebInterceptorManager.INSTANCE.createChain(request, response);
			chain.setFilterChain(filterChain);
			chain.doIntercept(request, response);
		} catch (Throwable e) {
			Throwable e1 = e;
			int loopMax = 0; // 最多拆解10层
			// Unwraps at most 10 levels of ServletException root causes, e.g.
			// ServletException(ServletException(SocketException)) stops at the SocketException
			// after two steps.
			while (e1 instanceof ServletException && loopMax++ < 10 && ((ServletException) e1).getRootCause() != null) {
				e1 = ((ServletException) e1).getRootCause();
			}

			// Dropped client connections end the request silently; the finally block still runs.
			if (ignore(e1))
				return;

			logger.error(request.getRequestURI(), e1);
			// ServletExceptions are rethrown unchanged and other throwables wrapped, so the
			// container sees only ServletException.
			if (e1 instanceof ServletException) {
				throw (ServletException) e1;
			} else {
				throw new ServletException(e1);
			}
		} finally {
			if (session != null && muo != null) {
				MUODataContextHelper.flush(muo, session);
			}
			// Only the exact string "true" in request attribute "__keepStack" keeps the data
			// context for later use; otherwise it is reset.
			if (!"true".equals(request.getAttribute("__keepStack"))) {
				DataContextManager.current().reset();
			}
		}
	}

	/**
	 * Returns true when e, or one of up to six causes below it, is a SocketException; a
	 * JspException is first replaced by its root cause, and a null root gives false.
	 */
	private boolean ignore(Throwable e) {
		// jsp 异常取其根原因
		if (e instanceof javax.servlet.jsp.JspException)
			e = ((JspException) e).getRootCause();
		if (e == null) {
			return false;
		}
		if (e instanceof java.net.SocketException) {
			// "Connection reset by peer", ignore
			return true;
		}else{
			Throwable cause = e.getCause();
			
			int i = 0;
			while (cause != null) {
				if (cause instanceof java.net.SocketException) {
					return true; // "Connection reset by peer", ignore
				}
				cause = cause.getCause();
				// i reaches 6 after the sixth cause is checked, which ends the walk.
				if(++i>5) {
					break;
				}
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		init();
	}

	public void init() {
		logger.info("init InterceptorFilter.");

		// 注册Processor映射的Interceptor
		Map<String, IProcessor> processors = RequstProcessors.INSTANCE.getAllProcessors();
		// A suffix key k gets id "ProcessorInterceptor_k" and pattern k, and is then fetched back
		// by that id so its processor can be attached.
		for (Map.Entry<String, IProcessor> entry : processors.entrySet()) {
			WebInterceptorConfig config = new WebInterceptorConfig();
			config.setFilterId("ProcessorInterceptor_" + entry.getKey());
			config.setSortIdx(Integer.MAX_VALUE);
			config.setPattern(entry.getKey());
			config.setClassName(ProcessorWebInterceptor.class.getName());
			WebInterceptorManager.INSTANCE.addInterceptorConfig(config);
			ProcessorWebInterceptor interceptor = (ProcessorWebInterceptor) WebInterceptorManager.INSTANCE
					.getInterceptor("ProcessorInterceptor_" + entry.getKey());
			// A null result means the manager holds no interceptor under that id, so no processor
			// is set.
			if (interceptor != null) {
				interceptor.setProcessor(entry.getValue());
			}
		}

		// init lifecycle
		try {
			// Runs after the processor loop, so the list read here is taken after those configs
			// are added.
			Field field = ClassUtil.getField(WebInterceptorManager.class, INTERCEPTORS_FIELD);
			field.setAccessible(true);
			List<IWebInterceptor> interceptors = (List) field.get(WebInterceptorManager.INSTANCE);
			for (IWebInterceptor interceptor : interceptors) {
				if (interceptor instanceof ILifeCycleWebInterceptor) {
					// 处理器的初始化方法只打印异常堆栈信息
					try {
						((ILifeCycleWebInterceptor) interceptor).init();
					} catch (Throwable e) {
						logger.error(e);
					}
				}
			}
		} catch (Throwable e) {
			logger.error(e);
		}
	}

}
