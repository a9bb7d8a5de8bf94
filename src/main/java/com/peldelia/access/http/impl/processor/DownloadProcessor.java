/*
 * Serves a server file or directory to a remote caller as an HTTP attachment, after checking who
 * is asking and which path they want. process reads its parameters from a Java-serialized map in
 * the request body, or from ordinary request parameters if that fails. It then hands them to
 * checkDownload, which throws on any rejection. An accepted file is copied or zipped into a fresh
 * temp directory, streamed to the response, and deleted together with that directory. The
 * include/exclude filter configurations are loaded in the static initializer and cached in a
 * static field shared by all instances.
 */
package com.peldelia.access.http.impl.processor;

import com.allavan.access.http.IProcessor;
import com.allavan.infra.config.Configuration;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FileUtil;
import com.allavan.system.utility.FilenameUtil;
import com.allavan.system.utility.StringUtil;
import com.allavan.system.utility.ZipUtil;
import com.peldelia.ext.access.http.ExceptionObject;
import com.peldelia.ext.access.http.ResourceUtil;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件下载处理类。
 *
 */
public class DownloadProcessor implements IProcessor {

	private static Logger log = TraceLoggerFactory.getLogger(DownloadProcessor.class);

	/**
	 * Cached filter configurations, null until the first load. If no resource is found the array
	 * is empty, so each later call scans the classpath again.
	 */
	static Configuration[] dowloadFilterConfigs=null;
	
	static{
		getDownloadConfigurations();
	}
	
	/**
	 * Uses double-checked locking on the class object so only one thread builds the array. Each
	 * resource is parsed separately, so a file that fails to parse is logged at debug level and
	 * skipped while the others still apply.
	 */
	private static Configuration[] getDownloadConfigurations(){
		if(dowloadFilterConfigs==null||dowloadFilterConfigs.length==0){
			synchronized(DownloadProcessor.class){
				if(dowloadFilterConfigs==null||dowloadFilterConfigs.length==0){
					try{
						// getResources returns every match on the classpath, so each jar may
						// contribute its own filter file.
						Enumeration<URL> configUrls=DownloadProcessor.class.getClassLoader().getResources("META-INF/download-filter.xml");
						List<Configuration> configList=new ArrayList<Configuration>();
						while(configUrls!=null && configUrls.hasMoreElements()){
							InputStream stream=null;
							try{
								stream=configUrls.nextElement().openStream();
								configList.add(Configuration.initConfiguration(stream));
							}catch(Throwable t){
								log.debug(t);
							}finally{
								try{
									if(stream!=null){
										stream.close();
									}
								}catch(Throwable t2){}
							}
						}
						dowloadFilterConfigs=configList.toArray(new Configuration[0]);
					}catch(Throwable t){
						log.debug(t);
					}
				}
			}
		}
		return dowloadFilterConfigs;
	}
	
	/**
	 * 下载校验信息
	 * 
	 * @param downloadFilePath
	 * 
	 */
	private static void checkDownload(String downloadFilePath,String username,String password,String requesterAppName,String requesterIp,String requesterPort,String remoteIP) {
		// Checks run in a fixed order: credentials first, then requester identity, then exclude
		// and include patterns, then the allowed directory prefixes. The first failure throws.
		if (StringUtil.isNullOrBlank(downloadFilePath)) {
			throw new IllegalArgumentException("DownloadFile is null.");
		}
		// Normalizing to '/' separators lets the pattern matching and the prefix comparisons below
		// work the same way on every platform.
		downloadFilePath = FilenameUtil.normalizeInUnixStyle(downloadFilePath);

		ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
		String jmxUsername = currentServer.getJmxUsername();
		String jmxPassword = currentServer.getJmxPassword();
		// Credentials are checked only when the current server has both a JMX username and a JMX
		// password set; otherwise any values pass.
		if(jmxUsername!=null&&jmxPassword!=null){
			if(!jmxUsername.equals(username)||!jmxPassword.equals(password)){
				throw new RuntimeException("Wrong username or password, download is not allowed.");
			}
		}
		boolean isValidRequster = false;
		//判断请求来源的合法性
		String adminIp = DomainManager.getInstance().getDomain().getAdminServerIP();
		int adminPort = DomainManager.getInstance().getDomain().getAdminServerPort();
		//该请求 无远程调用
		if(adminIp.equals("127.0.0.1")){
			isValidRequster = true;
		}//调用来源为管理服务器
		else if(adminIp.equals(requesterIp)&&adminIp.equals(remoteIP)&&requesterPort!=null&&adminPort==Integer.parseInt(requesterPort)){
				isValidRequster = true;	
		}//调用来源为业务系统，项目名+IP+port
		else {
			List<ServerModel> servers = DomainManager.getInstance().getDomain().getServers();
			// The loop does not break. Any domain server whose app name, declared IP, actual
			// remote address and admin port all match is enough.
			for(ServerModel server:servers){
				if(server.getAppName().equals(requesterAppName)&&server.getIp().equals(requesterIp)&&server.getIp().equals(remoteIP)&&requesterPort!=null&&server.getAdminPort()==Integer.parseInt(requesterPort)){
						isValidRequster = true;	
				}
			}
		}
		if(!isValidRequster){
			throw new RuntimeException("Invalid requester "+requesterIp+"_"+requesterPort+":"+requesterAppName+", download is not allowed.");
		}
		
		//如果匹配exclude,则不允许下载
		boolean matched=false;
		if(getDownloadConfigurations()!=null){
			// Within each configuration the excludes are checked before the includes. An include
			// match only leaves the include loop, so excludes from later configurations can still
			// reject the path.
			for(Configuration configuration:getDownloadConfigurations()){
				String excludes=configuration.getConfigValue("Manager","Filter", "Excludes");
				if(StringUtil.isNotNullAndBlank(excludes)){
					for(String exclude:excludes.split(",")){
						exclude=exclude.trim();
						if(exclude.length()==0){
							continue;
						}
						if(MatchUtil.matchPath(exclude, downloadFilePath)){
							throw new IllegalArgumentException(StringUtil.concat("File[", downloadFilePath, "] is not allowed to download."));
						}
					}
				}
				String includes=configuration.getConfigValue("Manager","Filter", "Includes");
				if(StringUtil.isNotNullAndBlank(includes)){
					for(String include:includes.split(",")){
						include=include.trim();
						if(include.length()==0){
							continue;
						}
						if(MatchUtil.matchPath(include, downloadFilePath)){
							matched=true;
							break;
						}
					}
				}
			}
			
		}
		// A path that matches an include pattern is allowed without the directory-prefix checks
		// below.
		if(matched){
			return;
		}
		
		// Appending "/" to both sides compares whole path segments. With work dir "/srv/work",
		// both "/srv/work" and "/srv/work/x.log" pass, but "/srv/work2/x" does not.
		if ((downloadFilePath + "/").startsWith(FilenameUtil.normalizeInUnixStyle(EmbeddedSystemCache.getInstance().getServerWorkDir()) + "/")) {
			return;
		}

		if ((downloadFilePath + "/").startsWith(FilenameUtil.normalizeInUnixStyle(ApplicationContext.getInstance().getApplicationConfigPath()) + "/")) {
			return;
		}

		// Any path not allowed by an include pattern or a directory prefix is refused.
		throw new IllegalArgumentException(StringUtil.concat("File[", downloadFilePath, "] is not allowed to download."));
	}

	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String downloadFile =null;
		String outputFileName = null;
		String includes = null;
		String excludes = null;
		// This default is replaced by the map or request value, which may be null. Only the exact
		// value "false" turns off zipping, so null still means zip.
		String needZip="true";
		String username=null;
		String password=null;
		String remoteIP = request.getRemoteAddr();
		String requesterAppName = null;
		String requesterIp = null;
		String requesterPort = null;

		ObjectInputStream inObject = null;
		try {
			// The body is read as one serialized object. resolveClass lets through only the names
			// accepted by isParamMapClass, and resolveProxyClass refuses every proxy.
			inObject = new ObjectInputStream(request.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isParamMapClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in download parameters");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in download parameters");
				}
			};
			@SuppressWarnings("unchecked")
			Map<String, String> paramMap = (Map<String, String>) inObject.readObject();
			downloadFile = paramMap.get("DownloadFile");
			outputFileName = paramMap.get("OutputFileName");
			includes = paramMap.get("Includes");
			excludes = paramMap.get("Excludes");
			needZip = paramMap.get("NeedZip");
			username = paramMap.get("username");
			password = paramMap.get("password");
			requesterAppName = paramMap.get("requesterAppName");
			requesterIp = paramMap.get("requesterIP");
			requesterPort = paramMap.get("requesterPort");
		}catch(Throwable t){
			try{
				downloadFile = request.getParameter("DownloadFile");
				outputFileName = request.getParameter("OutputFileName");
				includes = request.getParameter("Includes");
				excludes = request.getParameter("Excludes");
				needZip = request.getParameter("NeedZip");
				username = request.getParameter("username");
				password = request.getParameter("password");
				requesterAppName = request.getParameter("requesterAppName");
				requesterIp = request.getParameter("requesterIP");
				requesterPort = request.getParameter("requesterPort");
			}catch(Throwable ignore){
				// If the parameter fallback itself fails, the error logged is the original
				// deserialization error t.
				log.debug(t);
			}
		}finally{
			try{
				if(inObject!=null){
					inObject.close();
				}
			}catch(IOException t){}
		}
		if (StringUtil.isNullOrBlank(downloadFile)) {
			throw new IllegalArgumentException("DownloadFile is null.");
		}
		
		// checkDownload throws on rejection, so nothing is created or written for a refused
		// request.
		checkDownload(downloadFile,username,password,requesterAppName,requesterIp,requesterPort,remoteIP);
		// the output file is made in the temp directory: a name, not a path
		if (StringUtil.isNotNullAndBlank(outputFileName) && (!new File(outputFileName).getName().equals(outputFileName) || "..".equals(outputFileName))) {
			// For example, "x.zip" passes, but "a/x.zip" fails because getName returns just
			// "x.zip". ".." is tested separately because getName returns it unchanged.
			throw new IllegalArgumentException(StringUtil.concat("OutputFileName[", outputFileName, "] is not allowed."));
		}

		File downFileSrc = new File(downloadFile);
		File downLoadRealFile = null;  //真正要输出的文件，再压缩情况下为下面的.zip
		// A regular file is copied as-is only when NeedZip is "false"; otherwise it is zipped
		// under the default name, so "app.log" becomes "app.log.zip". Anything that is not a
		// regular file goes to addFilesToZip, filtered by the request's Includes and Excludes.
		if (downFileSrc.isFile()) {
			//只下载这个文件
			if("false".equals(needZip)){
				downLoadRealFile = new File(getTempDir(), StringUtil.isNullOrBlank(outputFileName) ? downFileSrc.getName() : outputFileName);				
				FileUtil.copyFile(downFileSrc, downLoadRealFile);
			}else{
				downLoadRealFile = new File(getTempDir(), StringUtil.isNullOrBlank(outputFileName) ? (downFileSrc.getName() + ".zip") : outputFileName);				
				ZipUtil.zip(downFileSrc, downLoadRealFile);
			}
		} else {
			downLoadRealFile = new File(getTempDir(), StringUtil.isNullOrBlank(outputFileName) ? (downFileSrc.getName() + ".zip") : outputFileName);
			ZipUtil.addFilesToZip(downLoadRealFile.getAbsolutePath(), downFileSrc.getAbsolutePath(), includes, excludes);
		}
		// The content type is derived from the output name, so a zipped result is typed by its
		// ".zip" name.
		response.setContentType(ResourceUtil.getContentType(downLoadRealFile.getName()));
		try {
			// The name is encoded as GBK bytes and re-read as ISO-8859-1, so the header carries
			// the raw GBK bytes unchanged.
			response.setHeader("Content-disposition", "attachment; filename=" + new String(downLoadRealFile.getName().getBytes("GBK"), "ISO_8859_1"));
		} catch (UnsupportedEncodingException e1) {
			log.debug(e1);
		}

		OutputStream out = null;
		FileInputStream in = null;
		try {
			out = response.getOutputStream();
			in = new FileInputStream(downLoadRealFile);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		}catch(Throwable t){
			log.debug(t);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			}catch(IOException t){
			}
			try {
				if (out != null) {
					out.close();
				}
			}catch(IOException t){
			}  
			// The file is deleted first because File.delete removes a directory only when it is
			// empty. The parent is the per-request directory made by getTempDir.
			try{
				downLoadRealFile.delete();
				downLoadRealFile.getParentFile().delete();
			}catch(Throwable ignore){}
		}
	}

	/**
	 * The only class names allowed during deserialization: String and four Map implementations,
	 * which are enough to rebuild a String-to-String map.
	 */
	private static boolean isParamMapClass(String className) {
		return "java.lang.String".equals(className)
				|| "java.util.HashMap".equals(className)
				|| "java.util.LinkedHashMap".equals(className)
				|| "java.util.Hashtable".equals(className)
				|| "java.util.TreeMap".equals(className);
	}

	/**
	 * Builds a new directory under "<server work dir>/temp" for each call, named "<millis>_<thread
	 * id>", for example "123_42".
	 */
	private static File getTempDir() {
		String serverWork = EmbeddedSystemCache.getInstance().getServerWorkDir();

		String tmpPath = serverWork + "/temp";

		// the thread id keeps concurrent downloads apart
		File tmpFile = new File(tmpPath, System.currentTimeMillis() + "_" + Thread.currentThread().getId());

		if (!tmpFile.exists()) {
			// mkdirs also creates the "temp" parent if it does not exist yet.
			tmpFile.mkdirs();
		}

		return tmpFile;
	}

	public void setRequestSuffix(String requestSuffix) {
		this.requestSuffix = requestSuffix;
	}

	public String getRequestSuffix() {
		return requestSuffix;
	}

	private String requestSuffix;

	public void processException(HttpServletRequest request, HttpServletResponse response, ExceptionObject exObj) throws IOException, ServletException {
		// Wraps the recorded throwable in a ServletException, so the error goes to the servlet
		// container instead of being written as a download.
		throw new ServletException(exObj.getThrowable());
	}

}
