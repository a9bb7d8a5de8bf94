/*
 * Turns a request into one whose multipart content has been resolved.
 */
package com.allavan.access.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Multipart解析器接口
 * 
 */
public interface IMultipartResolver {

	HttpServletRequest resolveMultipart(HttpServletRequest wrapped);

}
