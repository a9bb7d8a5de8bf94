/*
 * On runtime start, hands the application's class loader to the EJB and message-driven bean
 * classes when the server supports EJB. When the JMX protocol is RMI, it also publishes the local
 * method caller as an RMI service named after the application. Stop builds the name the same way
 * and unpublishes it, so the service removed is the one published at start.
 */
package com.peldelia.ext.access.client.startup;

import com.allavan.internal.system.AbstractServerTypeAware;
import com.allavan.internal.system.IServerTypeAware;
import com.allavan.internal.system.ServerTypeAwareManager;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.IRuntimeListener;
import com.allavan.runtime.core.RuntimeEvent;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerFactory;
import com.peldelia.ext.access.client.RMIToolkit;
import com.peldelia.ext.access.ejb.CMTServiceBean;
import com.peldelia.ext.access.ejb.mdb.MDBAsynCallBean;
import com.peldelia.ext.access.ejb.mdb.MDBAsynCallbackBean;
import com.peldelia.ext.system.management.RmiService;
import com.peldelia.ext.system.method.LocalMethodCaller;

/**
 * 应用启动时设置类加载器并发布RMI远程方法调用服务的运行时监听器。
 */
public class AppClientStartupRuntimeListener implements IRuntimeListener {

	private static final Logger logger =
			TraceLoggerFactory.getLogger(AppClientStartupRuntimeListener.class);

	/**
	 * default constructor.
	 */
	public AppClientStartupRuntimeListener() {
		super();
	}
	
	/**
	 * 启动EJB服务AsynCallBean。
	 * @param event runtime event.
	 */
	public void start(RuntimeEvent event) {
		if (logger.isTraceEnabled()) {
			logger.trace("AppClientStartupRuntimeListener starting begin");
		}
		
		// This class's loader is the one handed to every bean and to the method caller below.
		ClassLoader loader = AppClientStartupRuntimeListener.class.getClassLoader();
		
		String appName = ApplicationContext.getInstance().getAppName();
		if (ServerTypeAwareManager.getCurrentServerTypeAware().isEjbSupported()) {
			int deployMode = -1;
			
			try {
				// 在J2ee环境下才被调用
				CMTServiceBean.setAppClassLoader(loader);
				// The return value is taken as the deploy mode. If either call throws, the catch
				// below leaves it at -1 and the server flags unchanged.
				deployMode =CMTServiceBean.setAppClassLoader(loader);

				// In mode 2, EJB and JMS support are switched off on the server-type object. This
				// only happens when that object extends AbstractServerTypeAware, since the flags
				// are set through that class.
				if (deployMode == 2) {
					IServerTypeAware serverTypeAware = ServerTypeAwareManager.getCurrentServerTypeAware();
					if (AbstractServerTypeAware.class.isAssignableFrom(serverTypeAware.getClass())) {
						AbstractServerTypeAware awareTrans = (AbstractServerTypeAware) serverTypeAware;

						awareTrans.setEjbSupported(false);
						awareTrans.setJmsSupported(false);

						// 非always deploy to ear的服务器
						if (!awareTrans.getServerType().equals("websphere")) {
							// EAR support is kept only for the one server type named in this
							// check.
							awareTrans.setEarSupported(false);
						}
					}
				}

			} catch (Throwable e) {
			}
			
			// Each bean setup has its own try, so a failure in one does not stop the others or the
			// RMI publication.
			try {
				MDBAsynCallBean.setAppClassLoader(loader);
			} catch (Exception e) {
			}
			// 设置jms异步返回的bean处理classload
			try {
				MDBAsynCallbackBean.setAppClassLoader(loader);
			} catch (Exception e) {
			}
			
		}
		
		// 如果是rmi发布服务的话，则发布远程访问方法服务
		if ("rmi".equals(MBeanServerFactory.getCurrentJmxProtocol())) {

			// 发布服务
			int port = ServerContext.getInstance().getAdminPort();
			try {
				LocalMethodCaller caller = LocalMethodCaller.getInstance();
				caller.setLoader(loader);
				// Publishes at the local IP on the admin port. A failure here is logged and start
				// still finishes.
				RmiService rmiService = RmiService.getRmiService(ServerContext.getInstance().getLocalIP(), port, null, null);
				rmiService.publish(appName + "/" + RMIToolkit.DEFAULT_SERVICE_NAME, caller);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("AppClientStartupRuntimeListener starting end");
		}
	}

	/**
	 * 停止时注销远程访问方法服务。
	 * @param event runtime event.
	 */
	public void stop(RuntimeEvent event) {
		if (logger.isTraceEnabled()) {
			logger.trace("AppClientStartupRuntimeListener stopping begin");
		}
		
		// 如果是rmi发布服务的话，则注销服务
		if ("rmi".equals(MBeanServerFactory.getCurrentJmxProtocol())) {

			String appName = ApplicationContext.getInstance().getAppName();
			int port = ServerContext.getInstance().getAdminPort();
			try {
				RmiService rmiService = RmiService.getRmiService(ServerContext.getInstance().getLocalIP(), port, null, null);
				rmiService.unpublish(appName + "/" + RMIToolkit.DEFAULT_SERVICE_NAME);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("AppClientStartupRuntimeListener stopping end");
		}

	}

}
