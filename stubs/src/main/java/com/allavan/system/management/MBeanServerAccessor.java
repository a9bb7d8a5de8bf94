/* Stand-in for the platform's MBean accessor: typed proxies of remote MBeans through the JDK's JMX. */
package com.allavan.system.management;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MBeanServerAccessor {

	public static Object newProxyInstance(MBeanServerConnection connection, ObjectName name, Class<?> type) {
		if (JMX.isMXBeanInterface(type)) {
			return JMX.newMXBeanProxy(connection, name, type);
		}
		return JMX.newMBeanProxy(connection, name, type);
	}
}
