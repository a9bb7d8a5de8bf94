/*
 * Serves a configuration zip from the server's temporary directory. process first reads the
 * request parameters from a serialized Map in the request body, or from ordinary request
 * parameters if that fails, and requires fileName and type. It then runs the base class credential
 * and requester check, builds the file path, and refuses any file whose canonical path lies
 * outside the temp directory before streaming it.
 */
package com.peldelia.access.http.impl.processor;

import com.allavan.common.config.util.ConfigurationDownloadUtil;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.access.http.ExceptionObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 提供配置中心的配置文件下载处理器。根据传递过来的类型、文件名以及相关用户名密码
 * 去下载一个由服务器端生成的Zip 文件.
 */
public class DownloadConfigProcessor extends BaseDownloadProcessor {
	/**
	 * logger实例.
	 */
	static Logger logger = TraceLoggerFactory.getLogger(DownloadConfigProcessor.class);

	/**
	 * Names of the only classes openParamStream will resolve; any other class in the body stream
	 * fails with InvalidClassException.
	 */
	private static final Set<String> PARAM_MAP_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.Hashtable",
			"java.util.Properties", "java.util.TreeMap", "java.lang.String"));

	private static ObjectInputStream openParamStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!PARAM_MAP_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in request parameters");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Dynamic proxy classes are refused outright, whatever interfaces they list.
				throw new InvalidClassException("Unexpected proxy class in request parameters");
			}
		};
	}
	
	@Override
	public void setRequestSuffix(String requestSuffix) {
		this.requestSuffix = requestSuffix;
	}

	@Override
	public String getRequestSuffix() {
		return requestSuffix;
	}
	
	public void process(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// 接收用户传过来的checkout的参数
		ParamPOJO paramPojo = new ParamPOJO();
		initParamValue(request, paramPojo);
		// 如果不通过密码校验，不允许下载
		this.checkDownload(paramPojo);

		// 根据类型和文件名得到下载的zip文件路径
		File downLoadRealFile = new File(getRealMeterialSrcPath(paramPojo));
		// 只允许下载临时目录下的文件
		String tempDirPath = new File(getTempDir()).getCanonicalPath() + File.separator;
		if (!downLoadRealFile.getCanonicalPath().startsWith(tempDirPath)) {
			throw new IllegalArgumentException("Invalid file path, download is not allowed.");
		}
		writeFileToResponse(response, downLoadRealFile);
	}
	
	/**
	 * 根据传递过来的类型和文件名生成该zip文件在临时目录中的路径。
	 * @param paramPojo checkout参数.
	 * @return 文件路径
	 */
	private String getRealMeterialSrcPath(ParamPOJO paramPojo){
		// The path is tempDir/<mapped type>_<fileName>.zip, where ConfigurationDownloadUtil maps
		// the type name.
		return StringUtil.concat(getTempDir(), "/", ConfigurationDownloadUtil.getRealTypeName(paramPojo.typeName) + "_" + paramPojo.fileName + ".zip");
	}
	
	private void initParamValue(HttpServletRequest request, ParamPOJO paramPojo){
		// The socket's address is taken before parsing so checkDownload can compare it with the
		// claimed requester IP.
		paramPojo.remoteIP = request.getRemoteAddr();
		try {
			getValueFromRequestStream(request, paramPojo);
		} catch (Throwable t) {
			// Any failure reading the body, including a rejected class or a body that is not a
			// Map, falls back to request parameters, which overwrite every field read from the
			// stream.
			getValueFromRequest(request, t, paramPojo);
		} finally{
			// The object stream is closed whether parsing succeeded or not.
			closeInObj(paramPojo);
		}
		// Required fields are checked only after both sources have been tried.
		checkRequiredFields(paramPojo);
	}
	
	private void closeInObj(ParamPOJO paramPojo) {
		try {
			if(paramPojo.inObject!=null){
				paramPojo.inObject.close();
			}
		} catch (IOException ignore) {}
	}

	private void checkRequiredFields(ParamPOJO paramPojo) {
		if(StringUtil.isEmpty(paramPojo.fileName)) {
			throw new IllegalArgumentException("Filename is null!");
		}
		if(StringUtil.isEmpty(paramPojo.typeName)) {
			throw new IllegalArgumentException("typeName is null!");
		}
	}

	private void getValueFromRequestStream(HttpServletRequest request,
			ParamPOJO paramPojo) throws IOException, ClassNotFoundException {
		paramPojo.inObject = openParamStream(request.getInputStream());
		@SuppressWarnings("unchecked")
		Map<String, String> paramMap = (Map<String, String>)paramPojo.inObject.readObject();
		paramPojo.includes = paramMap.get("Includes");
		// The serialized form carries no Excludes value, so it is always null on this path. The
		// keys are case-sensitive, for example Includes, requesterIP and type.
		paramPojo.excludes = null;
		paramPojo.username = paramMap.get("username");
		paramPojo.password = paramMap.get("password");
		paramPojo.fileName = paramMap.get("fileName");
		paramPojo.requesterAppName = paramMap.get("requesterAppName");
		paramPojo.requesterIp = paramMap.get("requesterIP");
		paramPojo.requesterPort = paramMap.get("requesterPort");
		paramPojo.typeName = paramMap.get("type");
	}
	
	private void getValueFromRequest(HttpServletRequest request,
			Throwable t, ParamPOJO paramPojo) {
		try {
			paramPojo.includes = request.getParameter("Includes");
			paramPojo.excludes = request.getParameter("Excludes");
			paramPojo.fileName = request.getParameter("fileName");
			paramPojo.username = request.getParameter("username");
			paramPojo.password = request.getParameter("password");
			paramPojo.requesterAppName = request.getParameter("requesterAppName");
			paramPojo.requesterIp = request.getParameter("requesterIP");
			paramPojo.requesterPort = request.getParameter("requesterPort");
			paramPojo.typeName = request.getParameter("type");
		} catch (Throwable e) {
			// A failure while reading parameters is swallowed and leaves later fields unset;
			// checkRequiredFields then rejects a missing fileName or type.
			logger.debug(t);
		}
	}
	
	@Override
	public void processException(HttpServletRequest request,
			HttpServletResponse response, ExceptionObject exObj)
			throws IOException, ServletException {
		throw new ServletException(exObj.getThrowable());
	}

	
}
