package com.allavan.access.http;

import com.allavan.data.datacontext.IUserObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The users online, one entry per unique id (a later login under the same id replaces the
 * earlier user object). Safe to use from any thread.
 * <p>
 * Session binding: a user object put into a session is bound under its unique id, like a login;
 * taking it out of the session removes the entry only when the entry is that same object, so an
 * old session letting go of its user does not log out a newer user object with the same id.
 */
public final class OnlineUserManager {

	private static final ConcurrentMap<String, IUserObject> USERS = new ConcurrentHashMap<String, IUserObject>();

	private OnlineUserManager() {
	}

	/**
	 * Puts the user under its unique id. A null user or a user without a unique id is ignored.
	 */
	public static void login(IUserObject userObject) {
		String uniqueId = uniqueIdOf(userObject);
		if (uniqueId != null) {
			USERS.put(uniqueId, userObject);
		}
	}

	/**
	 * Removes the user with this unique id; with clearUserObject the removed user object is also
	 * cleared. Returns the removed user, or null when none was online.
	 */
	public static IUserObject logoutByUniqueId(String uniqueId, boolean clearUserObject) {
		if (uniqueId == null) {
			return null;
		}
		IUserObject removed = USERS.remove(uniqueId);
		if (removed != null && clearUserObject) {
			removed.clear();
		}
		return removed;
	}

	/**
	 * A user object was bound to a session: it is online under its unique id.
	 */
	public static void addSessionBinding(IUserObject userObject) {
		login(userObject);
	}

	/**
	 * A user object left its session: its entry goes when it is still this very object.
	 */
	public static void delSessionBinding(IUserObject userObject) {
		String uniqueId = uniqueIdOf(userObject);
		if (uniqueId == null) {
			return;
		}
		IUserObject current = USERS.get(uniqueId);
		if (current == userObject) {
			USERS.remove(uniqueId, current);
		}
	}

	/**
	 * A snapshot of the users online, never null.
	 */
	public static IUserObject[] getUserObjects() {
		return USERS.values().toArray(new IUserObject[0]);
	}

	/**
	 * The user online under this unique id, or null.
	 */
	public static IUserObject getUserObjectsByUniqueId(String uniqueId) {
		if (uniqueId == null) {
			return null;
		}
		return USERS.get(uniqueId);
	}

	private static String uniqueIdOf(IUserObject userObject) {
		if (userObject == null) {
			return null;
		}
		Object uniqueId = userObject.getUniqueId();
		return uniqueId == null ? null : String.valueOf(uniqueId);
	}
}
