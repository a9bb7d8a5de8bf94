/*
 * Builds the process-wide list of client service handlers once: first the concurrency handler,
 * then the security handler, then any handlers declared in handler-access.xml under the
 * application config directory. getInstance creates the singleton lazily, and clear drops it so
 * that the next getInstance builds a fresh list.
 */
package com.peldelia.access.client.impl.context;

import com.allavan.access.client.IServiceHandler;
import com.allavan.runtime.core.ApplicationContext;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerModel;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户端处理链加载器
 * EOS的客户端处理链通过读取handler-access.xml配置文件来加载，自定义的处理链通过在此配置文件追加
 * 子元素handler来添加。大致结构如下：
 * 
 * <handle-config>
 *     <handler id="ServiceConcurrentManagerHandler"
 *        class="com.peldelia.access.client.impl.context.ServiceSecurityHandler" index="1">
 *    </handler>
 * </handle-config>
 *
 */
public class ServiceHandlerProvider {

	private static final String HANDLER_FILE_NAME = "handler-access.xml";

	public List<IServiceHandler>handlers = new ArrayList<IServiceHandler>();
	private static ServiceHandlerProvider instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ServiceHandlerProvider getInstance(){
		if(instance==null){
			instance = new ServiceHandlerProvider();
		}
		return instance;
	}

	private ServiceHandlerProvider (){
		//首先添加最重要的两个handler
		handlers.add(new ServiceConcurrentManagerHandler());
		handlers.add(new ServiceSecurityHandler());
		
		//然后从配置文件中读取自定义的处理链
		resolve();
	}

	/**
	 * Only the static reference is reset; code still holding the old instance keeps its list
	 * unchanged.
	 */
	public void clear(){
		instance=null;
	}

	/**
	 * 初始化处理链
	 */
	public void resolve() {
		// When the system property "com.peldelia.inner.flag.uinttest" is "true", no config file is
		// read and only the two built-in handlers remain.
		if("true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))){//单元测试不走该逻辑
			return;
		}
		File configDir = new File(ApplicationContext.getInstance().getApplicationConfigPath());		
		HandlerRegistry<IServiceHandler> handlerRegistry = HandlerRegistry
				.load(ServiceHandlerProvider.class.getClassLoader(), configDir,
						HANDLER_FILE_NAME, IServiceHandler.class,
						"handler", "id", "class",
						"index",100,false);
		// File handlers are appended after the built-ins in the order getEffectiveHandlerModels
		// returns them. Each call to resolve appends them again, so a second call adds duplicates.
		for(HandlerModel<IServiceHandler> model : handlerRegistry.getEffectiveHandlerModels()){
			handlers.add((IServiceHandler)model.getHandler());
		}
	}

	public  List<IServiceHandler> getHandlers(){
		return handlers;
	}
}
