/*
 * Entry servlet that sends each GET or POST through the shared interceptor chain. During init it
 * registers DispatchWebInterceptor as a chain entry. For each request, process first makes sure a
 * portal session has a user object, then runs a chain newly built by WebInterceptorManager. It
 * resets the thread's data context afterwards, whatever the outcome.
 */
package com.allavan.access.http;

import com.allavan.common.muo.VirtualUserObjectTypes;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.UserObject;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.access.http.impl.DispatchWebInterceptor;
import com.peldelia.access.http.impl.HttpHelper;
import com.peldelia.ext.common.muo.CustomObjectProviderProvider;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ControllerServlet 统一控制器.
 * 将所有CAF请求转发给DispatchWebInterceptor处理
 * <p>
 * Description: ControllerServlet统一控制器
 * <p>
 */
public class ControllerServlet extends HttpServlet {

	private static final long serialVersionUID = 5681741107209986310L;

	private static final Logger logger = TraceLoggerFactory.getLogger(ControllerServlet.class);

	/**
	 * 初始化
	 */
	public void init(ServletConfig sc) throws ServletException {
		logger.info("init ControllerServlet.");
		// 注册 DispatchWebInterceptor
		WebInterceptorConfig config = new WebInterceptorConfig();
		config.setFilterId("DispatchWebInterceptor");
		// Integer.MAX_VALUE replaces the -1 default that WebInterceptorConfig.isDefaultSortIdx
		// detects.
		config.setSortIdx(Integer.MAX_VALUE);
		config.setPattern("/*");
		config.setClassName(DispatchWebInterceptor.class.getName());
		WebInterceptorManager.INSTANCE.addInterceptorConfig(config);
	}

	/**
	 * 处理请求
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		process(request, response);
	}

	/**
	 * 处理请求
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		process(request, response);
	}

	private void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// getSession() creates a session when none exists, so the attribute check never sees a
		// null session.
		if (UserLoginCheckedFilter.isPortal() && request.getSession().getAttribute("userObject") == null) {
			// The cast below requires the provider to return a UserObject; any other IUserObject
			// fails with ClassCastException.
			IUserObject userObject = CustomObjectProviderProvider.getProvider().getVirtualUserObject(VirtualUserObjectTypes.PORTAL_USER);
			((UserObject)userObject).setUserRemoteIP(HttpHelper.getRemoteAddr(request));
			request.getSession().setAttribute("userObject", userObject);
		}
		// Failures are logged and passed on to the container; the finally block still resets the
		// data context.
		try {
			WebInterceptorManager.INSTANCE.createChain(request, response).doIntercept(request, response);
		} catch (Throwable e) {
			logger.error(e);
			// Every throwable, even a ServletException, reaches the container wrapped in a new
			// ServletException.
			throw new ServletException(e);
		} finally {
			DataContextManager.current().reset();
		}
	}

}
