/*
 * Singleton map from request suffix to IProcessor, filled once from handler-processor.xml in the
 * application config directory. InterceptorFilter.init reads it to register one interceptor per
 * suffix, and put and remove change the same live map.
 */
package com.allavan.access.http;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerModel;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerRegistry;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * Description:<br>
 * 请求处理类管理，用于定义一种请求类型的处理类
 */
public class RequstProcessors {
	private Map<String , IProcessor> requestProcessors = new ConcurrentHashMap<String,IProcessor>();

	/**
	 * Must stay declared before INSTANCE: static fields initialise in order, so the constructor
	 * would otherwise log through a null logger.
	 */
	private static final Logger logger = TraceLoggerFactory.getLogger(RequstProcessors.class);

	public static final RequstProcessors INSTANCE = new RequstProcessors();
	
	/**
	 * 初始化，将默认的处理类载入
	 */
	private RequstProcessors(){
		// load from handler-processor.xml to find processors
		File configDir = new File(ApplicationContext.getInstance().getApplicationConfigPath());
		HandlerRegistry<IProcessor> processorRegistry = HandlerRegistry.load(RequstProcessors.class.getClassLoader(), configDir,
				"handler-processor.xml", IProcessor.class, "handler", "id", "class", "sortIdx", 0, false);
		Collection<HandlerModel<IProcessor>> handlerModels = processorRegistry.getEffectiveHandlerModels();
		for (HandlerModel<IProcessor> model : handlerModels) {
			Element handlerElement = model.getHandlerElement();
			String suffix = handlerElement.getAttribute("suffix");
			String processorClassName = handlerElement.getAttribute("class");
			// Splits on commas only, without trimming: "a, b" yields keys "a" and " b", each with
			// its own processor instance; empty tokens are skipped.
			StringTokenizer stk = new StringTokenizer(suffix,",");
			IProcessor processor;
			try {
				while(stk.hasMoreElements()){
					String requestType = stk.nextToken();
					processor = (IProcessor) Class.forName(processorClassName).newInstance();
					processor.setRequestSuffix(requestType);
					logger.info("the url suffix with [" + requestType + "] will be processed by [" + processorClassName + "].");
					requestProcessors.put(requestType, processor);
				}
			} catch (Throwable e) {
			    logger.error("create processor instance fail!",e);
			}
		}
	}

	/**
	 * 注册一种请求类型的处理类
	 * @param requestType 请求类型
	 * @param processor 处理类
	 */
	public void put(String requestType, IProcessor processor){
		// Overwrites any processor under the same suffix; ConcurrentHashMap rejects null keys and
		// values with NullPointerException.
		requestProcessors.put(requestType,processor);
	}

	/**
	 * 卸载一种请求类型的处理类
	 * @param requestType 请求类型
	 */
	public void remove(String requestType){
		requestProcessors.remove(requestType);
	}

	/**
	 * 取得一种请求类型的处理类
	 * @param requestType 请求类型
	 * @return IProcessor 处理类
	 */
	public IProcessor get(String requestType){
		return requestProcessors.get(requestType);
	}
	
	/**
	 * 取得全部的处理类
	 * @return 所有处理类的集合
	 */
	public Map<String, IProcessor> getAllProcessors() {
	    // Returns the live map, not a copy, so callers see and cause later changes.
	    return requestProcessors;
	}
}
