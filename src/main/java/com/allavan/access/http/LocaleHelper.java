/*
 * Builds Locale objects from underscore-separated strings and stores the chosen locale in the HTTP
 * session under "LOCALE" and as the data context's current locale. The overloads that take no
 * session find it through the current data context's session map, whose root object must be an
 * HttpSession.
 */
package com.allavan.access.http;

import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.ISessionMap;
import com.allavan.system.exception.EOSRuntimeException;

import java.util.Locale;

import javax.servlet.http.HttpSession;

public class LocaleHelper {
	
	public static final String LOCALE_ATTRIBUTE_NAME = "LOCALE";
	
	private LocaleHelper() {
	}
	
	/**
	 * 根据指定的参数，构造一个Locale实例
	 * @param locale 形如language_country.language_country_variant
	 * @return locale
	 */
	public static Locale createLocale(String locale){
		if (locale == null) {
			throw new EOSRuntimeException("12101010", new String[]{ "locale"});
		}
		
		// Only the first two underscores split: "zh_CN" gives language zh and country CN, while
		// "es_ES_Traditional_WIN" gives variant "Traditional_WIN".
		int index = locale.indexOf('_');
		if (index == -1) {
			return new Locale(locale);
		}
		String language = locale.substring(0, index);
		locale = locale.substring(index+1);
		
		index = locale.indexOf('_');
		if (index == -1) {
			return new Locale(language, locale);
		}
		String country = locale.substring(0, index);
		String variant = locale.substring(index+1);
		return new Locale(language, country, variant);
	}
	
	/**
	 * 设置当前会话的Locale
	 * @param locale 形如language_country.language_country_variant
	 */
	public static void setLocale(String locale){
		setLocale(createLocale(locale));
	}
	
	/**
	 * 设置当前会话的Locale，为null时使用Locale.getDefault()
	 * @param locale locale
	 */
	public static void setLocale(Locale locale){
		// A null locale falls back to the JVM default instead of failing.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		
		ISessionMap sessionContext = DataContextManager.current().getSessionCtx();
		// Throws 12101008 when no session map is present, and 12101009 with the root object's
		// class name, or "null", when the root is not an HttpSession.
		if (sessionContext != null) {
			Object rootObject = sessionContext.getRootObject();
			if (rootObject instanceof HttpSession) {
				setLocale(locale, (HttpSession)rootObject);
				DataContextManager.current().setCurrentLocale(locale);
			} else {
				throw new EOSRuntimeException("12101009", new Object[]{ rootObject == null?"null":rootObject.getClass().getName()});
			} 
		} else {
			throw new EOSRuntimeException("12101008");
		}
	}
	
	/**
	 * 设置指定session中的Locale
	 * @param locale 形如language_country.language_country_variant
	 * @param session session
	 */
	public static void setLocale(String locale, HttpSession session) {
		setLocale(createLocale(locale), session);
	}
	
	/**
	 * 设置指定session中的Locale，为null时使用Locale.getDefault()
	 * @param locale locale
	 * @param session session
	 */
	public static void setLocale(Locale locale, HttpSession session) {
		// Session is required, but a null locale is replaced by the default.
		if (session == null) {
			throw new EOSRuntimeException("12101010", new String[]{ "session"});
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		session.setAttribute(LOCALE_ATTRIBUTE_NAME, locale);
		DataContextManager.current().setCurrentLocale(locale);
	}
	
	/**
	 * Prints parses of one-, two-, three- and four-part strings.
	 */
	public static void main(String[] args) {
		System.out.println(createLocale("zh"));
		System.out.println(createLocale("zh_CN"));
		System.out.println(createLocale("zh_CN_WIN"));
		System.out.println(createLocale("es_ES_Traditional_WIN"));
	}
}
