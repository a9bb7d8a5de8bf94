/* Stand-in for the platform's per-thread data context: user context, locale and authorization of the running request. */
package com.allavan.data.datacontext;

import java.util.Locale;

public class DataContext {

	private final ContextStack contextStack = new ContextStack();

	private IMUODataContext muo;

	private Locale currentLocale;

	private boolean authorized;

	/** Forgets everything: the stack is empty afterwards. */
	public void reset() {
		contextStack.clear();
		muo = null;
		currentLocale = null;
		authorized = false;
	}

	public IMUODataContext getMUODataContext() {
		return muo;
	}

	/** The user context of the running request; the context stack only holds pushed calls. */
	public void setMUODataContext(IMUODataContext muo) {
		this.muo = muo;
	}

	/** The session map of the current user context when it lives in an HttpSession, else null. */
	public ISessionMap getSessionCtx() {
		IMUODataContext muo = getMUODataContext();
		return muo instanceof MUODataContext ? ((MUODataContext) muo).getSessionMap() : null;
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	public void setCurrentLocale(Locale currentLocale) {
		this.currentLocale = currentLocale;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	/** null counts as false. */
	public void setAuthorized(Boolean authorized) {
		this.authorized = authorized != null && authorized.booleanValue();
	}

	public ContextStack getContextStack() {
		return contextStack;
	}
}
