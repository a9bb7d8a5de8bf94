package com.peldelia.access.http.impl;

import com.allavan.access.http.IProcessor;
import com.allavan.access.http.IWebInterceptor;
import com.allavan.access.http.IWebInterceptorChain;
import com.allavan.access.http.RequstProcessors;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.access.http.ExceptionObject;
import com.peldelia.ext.access.http.HttpUrlHelper;
import com.peldelia.ext.common.l7e.ConcurrencyManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.data.sdo.startup.XSDModelLoader;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The last interceptor of ControllerServlet ("/*"). A request whose URL matches the suffix of a
 * processor in RequstProcessors (the longest matching suffix wins) goes through the same gate as
 * ProcessorWebInterceptor (wait for the model load, licence, concurrency) to that processor; a
 * failure of the processor is handed to its processException. Any other request goes on down the
 * chain.
 */
public class DispatchWebInterceptor implements IWebInterceptor {

	private static final Logger logger = TraceLoggerFactory.getLogger(DispatchWebInterceptor.class);

	private static final String EXCEED_PAGE = "/common/outofmaxrequest.jsp";

	private static final String REMOTE_SUFFIX = "/common.remote";

	/**
	 * Seconds to wait for the model load.
	 */
	public static int suspend = 0;

	public void doIntercept(HttpServletRequest request, HttpServletResponse response,
			IWebInterceptorChain interceptorChain) throws IOException, ServletException {
		String url = HttpUrlHelper.getRequestUrl(request, response);
		IProcessor processor = findProcessor(url);
		String requestUri = request.getRequestURI();
		if (processor == null || (requestUri != null && requestUri.endsWith(EXCEED_PAGE))) {
			interceptorChain.doIntercept(request, response);
			return;
		}

		// Remote calls are not counted, as in ProcessorWebInterceptor.
		boolean counted = requestUri == null || !requestUri.endsWith(REMOTE_SUFFIX);
		String concurrencyId = Thread.currentThread().toString() + "_" + Thread.currentThread().getId();
		if (counted) {
			ConcurrencyManager.getInstance(ApplicationContext.getInstance().getAppName()).entry(concurrencyId);
		}
		try {
			XSDModelLoader.waitLoadXSD(1000L * suspend);
			if (!XSDModelLoader.isLoadFinished()) {
				logger.warn("wait resource load time out!");
			}

			if (!ImprimaturMgr.isValid()) {
				logger.error(ImprimaturMgr.getInvalidReason());
				throw new ServletException(ImprimaturMgr.getInvalidReason());
			}
			String appName = ApplicationContext.getInstance().getAppName();
			long concurrentCnt = ConcurrencyManager.getInstance(appName).getConcurrencyCount();
			if (!ImprimaturMgr.checkComponent("concurrency", "" + concurrentCnt)) {
				logger.error("Current request users " + concurrentCnt + " exceeded the "
						+ ImprimaturMgr.getAuthorizedConcurrency() + " limit, forward nextViewPath is :" + EXCEED_PAGE);
				request.getRequestDispatcher(EXCEED_PAGE).forward(request, response);
				return;
			}

			try {
				processor.process(request, response);
			} catch (Exception e) {
				ExceptionObject exObj = new ExceptionObject(request);
				exObj.setThrowable(e);
				processor.processException(request, response, exObj);
			}
		} finally {
			if (counted) {
				ConcurrencyManager.getInstance(ApplicationContext.getInstance().getAppName()).exit(concurrencyId);
			}
		}
	}

	/**
	 * The processor with the longest suffix that matches the url, or null.
	 */
	private static IProcessor findProcessor(String url) {
		IProcessor found = null;
		int foundLength = -1;
		for (Map.Entry<String, IProcessor> entry : RequstProcessors.INSTANCE.getAllProcessors().entrySet()) {
			String suffix = entry.getKey().trim();
			if (suffix.length() > foundLength && HttpUrlHelper.matchFiltersURL(suffix, url)) {
				found = entry.getValue();
				foundLength = suffix.length();
			}
		}
		return found;
	}
}
