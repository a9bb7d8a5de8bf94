/* Stand-in for the platform's start-up: what the platform does for this module when the web app starts and stops. */
package com.peldelia.runtime.core.impl;

import com.allavan.access.client.mbean.ServiceRegister;
import com.allavan.access.client.mbean.ServiceVariable;
import com.allavan.access.http.mbean.AccessHttpConfigHandler;
import com.allavan.access.http.mbean.AccessHttpConfigModel;
import com.allavan.access.http.mbean.OnlineUserMonitor;
import com.allavan.common.config.ConfigurationFactory;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.RuntimeEvent;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.management.ObjectNameFactory;
import com.peldelia.ext.access.client.startup.AppClientStartupRuntimeListener;
import com.peldelia.ext.data.sdo.startup.XSDModelLoader;
import com.peldelia.ext.system.management.JmxServiceUrlHelper;
import com.peldelia.ext.system.management.RmiService;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PlatformStartupListener implements ServletContextListener {

	private static final Logger logger = TraceLoggerFactory.getLogger(PlatformStartupListener.class);

	private final AppClientStartupRuntimeListener appClientListener = new AppClientStartupRuntimeListener();

	private JMXConnectorServer connectorServer;

	public void contextInitialized(ServletContextEvent sce) {
		ServletContext context = sce.getServletContext();
		RuntimeCoreHelper.setServletContext(context);
		ApplicationContext.getInstance().setApplicationConfigPath(context.getRealPath("/WEB-INF/config"));
		String appName = context.getContextPath().length() == 0 ? "ROOT" : context.getContextPath().substring(1);
		ApplicationContext.getInstance().setAppName(appName);
		XSDModelLoader.load();
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			register(mbs, new ServiceRegister(), ObjectNameFactory.buildObjectName("management", appName, "ServiceRegisterMBean"));
			register(mbs, new OnlineUserMonitor(), ObjectNameFactory.buildObjectName("management", appName, "OnlineUserMonitorMBean"));
			register(mbs, new ServiceVariable(), ObjectNameFactory.buildObjectName("management", appName, "ServiceVariableMBean"));
			String ip = ServerContext.getInstance().getLocalIP();
			int port = ServerContext.getInstance().getAdminPort();
			RmiService.getRmiService(ip, port, null, null);
			String url = JmxServiceUrlHelper.buildServiceUrl(MBeanServerFactory.getCurrentJmxProtocol(), ip, Integer.valueOf(port), null);
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, mbs);
			connectorServer.start();
			logger.info("JMX service at " + url);
		} catch (Exception e) {
			logger.error("cannot serve the MBeans", e);
		}
		File userConfig = ConfigurationFactory.getUserConfigFile();
		if (userConfig != null && userConfig.isFile()) {
			AccessHttpConfigHandler handler = new AccessHttpConfigHandler(new String[] { userConfig.getAbsolutePath() });
			AccessHttpConfigModel model = handler.doLoad();
			handler.doApply(model);
		}
		appClientListener.start(new RuntimeEvent(context));
	}

	private static void register(MBeanServer mbs, Object mbean, ObjectName name) throws Exception {
		if (mbs.isRegistered(name)) {
			mbs.unregisterMBean(name);
		}
		mbs.registerMBean(mbean, name);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		appClientListener.stop(new RuntimeEvent(sce.getServletContext()));
		try {
			if (connectorServer != null) {
				connectorServer.stop();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
