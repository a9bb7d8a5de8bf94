/* Stand-in for the platform's user context helper: makes user contexts from a session or a map, writes them back. */
package com.peldelia.ext.common.muo;

import java.util.Map;

import javax.servlet.http.HttpSession;

import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.MUODataContext;

public class MUODataContextHelper {

	private MUODataContextHelper() {
	}

	/** A context over the session's attributes: reads and writes go to the session. */
	public static IMUODataContext create(HttpSession session) {
		return new MUODataContext(session);
	}

	/** A context holding a copy of the map. */
	@SuppressWarnings("unchecked")
	public static IMUODataContext create(Map map) {
		return new MUODataContext((Map<String, Object>) map);
	}

	/** Puts the context's user object into the session when the session holds another one. */
	public static void flush(IMUODataContext muo, HttpSession session) {
		if (muo == null || session == null) {
			return;
		}
		IUserObject user = muo.getUserObject();
		try {
			if (user != session.getAttribute(MUODataContext.USER_OBJECT)) {
				if (user == null) {
					session.removeAttribute(MUODataContext.USER_OBJECT);
				} else {
					session.setAttribute(MUODataContext.USER_OBJECT, user);
				}
			}
		} catch (IllegalStateException e) {
			// the session was invalidated meanwhile
		}
	}
}
