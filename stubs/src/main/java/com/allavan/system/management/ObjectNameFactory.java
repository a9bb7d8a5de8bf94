/* Stand-in for the platform's object name factory: "<domain>:app=<appName>,name=<name>". */
package com.allavan.system.management;

import com.allavan.system.exception.EOSRuntimeException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameFactory {

	/** A null appName leaves the app key out. */
	public static ObjectName buildObjectName(String domain, String appName, String name) {
		String text = domain + ":" + (appName == null ? "" : "app=" + value(appName) + ",") + "name=" + value(name);
		try {
			return new ObjectName(text);
		} catch (MalformedObjectNameException e) {
			throw new EOSRuntimeException("bad object name " + text, e);
		}
	}

	// values with characters an object name reserves are quoted
	private static String value(String v) {
		for (char c : ",=:\"*?\n".toCharArray()) {
			if (v.indexOf(c) >= 0) {
				return ObjectName.quote(v);
			}
		}
		return v;
	}
}
