/* Stand-in for the platform's logic engine: hands out the logic components the application registers. */
package com.peldelia.ext.engine.component;

import com.allavan.engine.component.ILogicComponent;
import com.allavan.engine.component.exception.LogicComponentException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogicComponentFactory {

	private static final Map<String, ILogicComponent> components = new ConcurrentHashMap<String, ILogicComponent>();

	public static void register(String name, ILogicComponent component) {
		components.put(name, component);
	}

	/** The component registered under name; an unknown name fails with code 16101006. */
	public static ILogicComponent create(String name) throws LogicComponentException {
		ILogicComponent component = name == null ? null : components.get(name);
		if (component == null) {
			throw new LogicComponentException(ExceptionConstant.LogicComponentException_16101006,
					"logic component '" + name + "' not found");
		}
		return component;
	}
}
