package com.peldelia.ext.access.client;

import com.allavan.access.client.ServiceContext;
import com.allavan.engine.component.ILogicComponent;

/**
 * 定时器服务调用。
 */
public class ScheduleTaskInvokeHelper {

	/**
	 * 调用服务。
	 * 
	 * @param serviceName 服务名称。
	 * @param operationName 操作名称。
	 * @param args 调用参数。
	 * @return 返回调用结果。
	 * @throws Throwable 如果发生异常。
	 */
	public static Object invokeService(String serviceName, String operationName,
			Object[] args) throws Throwable {

		ServiceContext sc = new ServiceContext();
		return sc.locateService(serviceName, null).invoke(operationName, args);

	}

	/**
	 * 调用逻辑流。
	 * 
	 * @param componentName 逻辑流构件名称。
	 * @param bizName 逻辑流名称。
	 * @param args 调用参数。
	 * @return 返回调用结果。
	 * @throws Throwable 如果发生异常。
	 */
	public static Object invokeLogicflow(String componentName, String bizName,
			Object[] args) throws Throwable {

		ServiceContext sc = new ServiceContext();
		ILogicComponent bizObj = sc.locateBizLogic(componentName, null);
		return bizObj.invoke(bizName, args);

	}
}
