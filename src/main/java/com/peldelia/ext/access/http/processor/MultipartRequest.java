package com.peldelia.ext.access.http.processor;

import com.peldelia.ext.access.http.IUploadFile;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A multipart request as MultipartResolver parsed it: the form fields are its parameters (a field
 * comes before a query-string parameter of the same name, which the wrapped request still serves),
 * and the uploaded files are kept by field name, one IUploadFile or an IUploadFile[] per field.
 */
public class MultipartRequest extends HttpServletRequestWrapper {

	private final Map<String, String[]> multipartParameters;

	private final Map<String, Object> multipartFiles;

	public MultipartRequest(HttpServletRequest request, Map<String, String[]> multipartParameters,
			Map<String, Object> multipartFiles) {
		super(request);
		this.multipartParameters = multipartParameters == null ? Collections.<String, String[]> emptyMap()
				: multipartParameters;
		this.multipartFiles = multipartFiles == null ? Collections.<String, Object> emptyMap() : multipartFiles;
	}

	@Override
	public String getParameter(String name) {
		String[] values = multipartParameters.get(name);
		if (values != null) {
			return values.length > 0 ? values[0] : null;
		}
		return super.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = multipartParameters.get(name);
		if (values != null) {
			return values.clone();
		}
		return super.getParameterValues(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		Set<String> names = new LinkedHashSet<String>(multipartParameters.keySet());
		Enumeration<String> wrapped = super.getParameterNames();
		while (wrapped != null && wrapped.hasMoreElements()) {
			names.add(wrapped.nextElement());
		}
		return Collections.enumeration(names);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		Map<String, String[]> wrapped = super.getParameterMap();
		if (wrapped != null) {
			map.putAll(wrapped);
		}
		for (Map.Entry<String, String[]> entry : multipartParameters.entrySet()) {
			map.put(entry.getKey(), entry.getValue().clone());
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * The file of this field, the first one when the field holds several, or null.
	 */
	public IUploadFile getFile(String name) {
		Object files = multipartFiles.get(name);
		if (files instanceof IUploadFile) {
			return (IUploadFile) files;
		}
		if (files instanceof IUploadFile[]) {
			IUploadFile[] array = (IUploadFile[]) files;
			return array.length > 0 ? array[0] : null;
		}
		return null;
	}

	/**
	 * All files of this field, an empty array when it has none.
	 */
	public IUploadFile[] getFiles(String name) {
		Object files = multipartFiles.get(name);
		if (files instanceof IUploadFile) {
			return new IUploadFile[] { (IUploadFile) files };
		}
		if (files instanceof IUploadFile[]) {
			return ((IUploadFile[]) files).clone();
		}
		return new IUploadFile[0];
	}

	/**
	 * The files by field name: each value is an IUploadFile or an IUploadFile[].
	 */
	public Map<String, Object> getFileMap() {
		return Collections.unmodifiableMap(multipartFiles);
	}
}
