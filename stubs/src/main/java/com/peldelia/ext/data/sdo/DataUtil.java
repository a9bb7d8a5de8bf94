/* Stand-in for the platform's SDO data utility: copies a bean's properties into a data object. */
package com.peldelia.ext.data.sdo;

import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.data.sdo.helper.ExtendedTypeHelper;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;

import java.lang.reflect.Method;

public class DataUtil {

	/** Each single-valued data property of type takes the value of the bean's getter of that name. */
	public static DataObject toDataObject(Object bean, Type type) {
		if (bean == null) {
			return null;
		}
		DataObject data = ExtendedTypeHelper.eINSTANCE.getHelperContext().getDataFactory().create(type);
		for (Object o : type.getProperties()) {
			Property p = (Property) o;
			Method getter = getter(bean.getClass(), p.getName());
			if (getter == null || p.isMany() || !p.getType().isDataType()) {
				continue;
			}
			try {
				Object value = getter.invoke(bean);
				if (value != null) {
					data.set(p, p.getType().getInstanceClass() == String.class ? String.valueOf(value) : value);
				}
			} catch (Exception e) {
				throw new EOSRuntimeException("cannot read " + p.getName() + " of " + bean.getClass().getName(), e);
			}
		}
		return data;
	}

	private static Method getter(Class<?> type, String property) {
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String name : new String[] { "get" + suffix, "is" + suffix }) {
			try {
				return type.getMethod(name);
			} catch (NoSuchMethodException ignored) {
			}
		}
		return null;
	}
}
