/*
 * Supplies multipart resolvers. The first call takes the first ServiceLoader provider, or
 * MultipartResolver when none is found, and remembers its class.
 */
package com.allavan.access.http;

import com.allavan.internal.utility.ServiceLoader;
import com.peldelia.ext.access.http.processor.MultipartResolver;

import java.util.Iterator;

/**
 * Description:<br>
 *  文件流Multipart处理器工厂类.
 *  先通过ServiceLoader查找自定义的处理实体，如果未找到，采用默认处理实体<br>
 */
@SuppressWarnings("unchecked")
public class MultipartResolverFactory {

	private static Class resolverClass = null;
	
	public static IMultipartResolver getMultipartResolver() {
		// Later calls build a new instance from the remembered class through its no-arg
		// constructor, and fall back to MultipartResolver if that fails.
		if (resolverClass != null) {
			try {
				return (IMultipartResolver) resolverClass.newInstance();
			} catch (Exception e) {
				return new MultipartResolver();
			}
		}
		ServiceLoader<IMultipartResolver> loader = ServiceLoader.load(IMultipartResolver.class);
		Iterator<IMultipartResolver> it = loader.iterator();
		if (it.hasNext()) {
			// Only the first call returns the provider's own instance.
			IMultipartResolver resolver = it.next();
			resolverClass = resolver.getClass();
			return resolver;
		}
		resolverClass = MultipartResolver.class;
		return new MultipartResolver();
	}
	
}
