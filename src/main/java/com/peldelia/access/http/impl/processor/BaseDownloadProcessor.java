/*
 * Shared base for processors that send files to remote servers: it locates the server's temporary
 * directory, decides whether a download request is allowed, and streams a file into the response.
 * Subclasses fill a ParamPOJO from the request, call checkDownload, then call writeFileToResponse.
 * processException wraps the reported throwable in a ServletException.
 */
package com.peldelia.access.http.impl.processor;

import com.allavan.access.http.IProcessor;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.access.http.ExceptionObject;
import com.peldelia.ext.access.http.ResourceUtil;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 提供配置文件下载的基础操作。如包括对当前SERVER 的管理服务器列表、用户密码的校验。
 */
public abstract class BaseDownloadProcessor implements IProcessor {

	String requestSuffix ;
	/**
	 * logger实例.
	 */
	static Logger logger = TraceLoggerFactory.getLogger(BaseDownloadProcessor.class);

	/**
	 * 得到当前服务器的临时文件目录下以当前时间命名的子目录。如果不存在则新建文件夹。
	 * @return 目录
	 */
	protected static File getTempRandomDir(){
		// The directory name is the current time in milliseconds, so two calls in the same
		// millisecond get the same directory.
		String tmpPath = getTempDir();
		File tmpFile = new File(tmpPath, System.currentTimeMillis()+"");
		if(!tmpFile.exists()) tmpFile.mkdirs();
		return tmpFile;
	}
	
	protected static String getTempDir() {
		String serverWork = EmbeddedSystemCache.getInstance().getServerWorkDir();
		String tmpPath = serverWork+"/temp";
		return tmpPath;
	}  

	/**
	 * 校验请求的用户名密码、请求的服务器IP地址。以确保下载的操作的安全性。
	 * 如果不匹配则抛出java.lang.RuntimeException异常。
	 * @param paramPojo 请求的数据.
	 */
	protected void checkDownload(ParamPOJO paramPojo) {

		ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
		String jmxUsername = currentServer.getJmxUsername();
		String jmxPassword = currentServer.getJmxPassword();
		// Credentials are checked only when the server has both a JMX username and a JMX password
		// set; if either is null, this check is skipped.
		if(jmxUsername != null && jmxPassword != null && (!jmxUsername.equals(paramPojo.username) || !jmxPassword.equals(paramPojo.password))){
			throw new RuntimeException("Wrong username or password, download is not allowed.");
		}
		boolean isValidRequster = false;
		String adminIp=DomainManager.getInstance().getDomain().getAdminServerIP();
		int adminPort=DomainManager.getInstance().getDomain().getAdminServerPort();
		// When the admin server is on the loopback address, the requester check is skipped and
		// only the credentials apply.
		if(!adminIp.equals("127.0.0.1")){//非单机模式
			// The admin server is accepted when the claimed IP and the socket's remote address
			// both equal the admin IP and the claimed port equals the admin port. A non-numeric
			// port makes parseInt throw NumberFormatException.
			if(adminIp.equals(paramPojo.requesterIp)&&adminIp.equals(paramPojo.remoteIP)&&paramPojo.requesterPort!=null&&adminPort==Integer.parseInt(paramPojo.requesterPort)){
				isValidRequster=true;
			}else{
				// Otherwise, any domain server whose app name, IP, remote address and admin port
				// all match accepts the requester; the loop keeps scanning after a match.
				for (ServerModel server : DomainManager.getInstance().getDomain().getServers()) {
					if(server.getAppName().equals(paramPojo.requesterAppName) &&
							server.getIp().equals(paramPojo.requesterIp) &&
							server.getIp().equals(paramPojo.remoteIP) &&
							paramPojo.requesterPort!=null&&
							server.getAdminPort()==Integer.parseInt(paramPojo.requesterPort)){
						isValidRequster=true;
					}
				}
			}
			if(!isValidRequster){
				throw new RuntimeException("Invalid requester "+paramPojo.requesterIp+"_"+paramPojo.requesterPort+":"+paramPojo.requesterAppName+", download is not allowed.");
			}
		}
		boolean matched = true;
		if (matched) {
			return;
		}
		logger.info(StringUtil.concat("Invalid operation found. ip:",paramPojo.requesterIp,",port",paramPojo.requesterPort,",user:",paramPojo.username));
		throw new IllegalArgumentException(StringUtil.concat("Invalid operation."));
	}
	

	public void setRequestSuffix(String requestSuffix) {
		this.requestSuffix = requestSuffix;
	}

	public String getRequestSuffix() {
		return requestSuffix;
	}
	public void processException(HttpServletRequest request,
			HttpServletResponse response, ExceptionObject exObj)
			throws IOException, ServletException {
		throw new ServletException(exObj.getThrowable());
	}

	/**
	 * 把指定的文件写入到response对象中.
	 * @param response 输出流
	 * @param downLoadRealFile 待写入的文件.
	 */
	protected void writeFileToResponse(HttpServletResponse response,
			File downLoadRealFile) {
		response.setContentType(ResourceUtil.getContentType(downLoadRealFile.getName()));
		try {
			// The file name's GBK bytes are reread as ISO-8859-1, so the header carries the GBK
			// bytes unchanged.
			response.setHeader("Content-disposition", "attachment; filename=" + new String(downLoadRealFile.getName().getBytes("GBK"), "ISO_8859_1"));
		} catch (UnsupportedEncodingException e) {
			logger.debug(e);
		}
		OutputStream out = null;
		FileInputStream in = null;
		try {
			out = response.getOutputStream();
			in = new FileInputStream(downLoadRealFile);
			byte[] bs = new byte[1024];
			int len = 0;
			while( (len=in.read(bs)) != -1){
				out.write(bs, 0, len);
			}
			out.flush();
		} catch (Throwable t) {
			logger.debug(t);
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
			if(out!=null){
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

}
