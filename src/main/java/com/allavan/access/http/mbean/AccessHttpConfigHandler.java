/*
 * Maps the access-http configuration module to and from an AccessHttpConfigModel and applies the
 * result to the HTTP layer. toModel reads the first module, filling defaults for missing values,
 * and toModule writes the same sections and keys back as strings. toLoad pushes the model into
 * static settings of the multipart resolver, upload utility, dispatch and processor interceptors
 * and login filter, so the values take effect process-wide.
 */
package com.allavan.access.http.mbean;

import com.allavan.access.http.UserLoginCheckedFilter;
import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.access.http.impl.DispatchWebInterceptor;
import com.peldelia.access.http.impl.ProcessorWebInterceptor;
import com.peldelia.access.http.impl.processor.UploadFileUtil;
import com.peldelia.ext.access.http.processor.MultipartResolver;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;

public class AccessHttpConfigHandler extends AbstractConfigurationHandler<AccessHttpConfigModel>{
	
	private static Logger logger = TraceLoggerFactory.getLogger(AccessHttpConfigHandler.class);
	
	/**  
	 * 构造函数
	 * @param configs 配置对象
	 */
	public AccessHttpConfigHandler(Configuration[] configs) {
		super(configs);
	}

	/**
	 * 构造函数
	 * @param fileLoactions 配置文件的位置
	 */
	public AccessHttpConfigHandler(String[] fileLoactions){
		super(fileLoactions);
	}

	public void toLoad(AccessHttpConfigModel configModel) {
		String configEncoding = configModel.getEncoding();
		// A null or blank encoding leaves the resolver's current encoding in place.
		if(configEncoding!=null && !"".equals(configEncoding.trim())){
			MultipartResolver.setEncoding(configEncoding.trim());
		}
		String uploadTempDirStr = configModel.getFileUploadConfig().getTempDir();
		File fileUploadTempDir = null;
		// An absolute path is used directly, while a relative one is resolved under the server
		// work directory, so the default "upload" becomes a folder of that name there. mkdirs
		// creates missing parents, and its result is ignored, so an existing directory is fine.
		if(new File(uploadTempDirStr).isAbsolute()){
			fileUploadTempDir = new File(uploadTempDirStr.trim());
			fileUploadTempDir.mkdirs();
		}else{
			fileUploadTempDir = new File(EmbeddedSystemCache.getInstance().getServerWorkDir(),uploadTempDirStr.trim());
			fileUploadTempDir.mkdirs();
		}
		MultipartResolver.setFileUploadTempDir(fileUploadTempDir);
		MultipartResolver.setUploadFileMaxsize(configModel.getFileUploadConfig().getMaxSize());
		MultipartResolver.setUploadFileInmemorySize(configModel.getFileUploadConfig().getInMemorySize());
		// Both interceptors receive the same suspend value.
		DispatchWebInterceptor.suspend = configModel.getSuspend();
		ProcessorWebInterceptor.suspend = configModel.getSuspend();
		UploadFileUtil.setExcludeType(configModel.getFileUploadConfig().getExclude());
		UserLoginCheckedFilter.setExcludeUrls(configModel.getLoginExcludeUrls());
		UserLoginCheckedFilter.setIncludeUrls(configModel.getLoginIncludeUrls());
		UserLoginCheckedFilter.setErrorPage(configModel.getLoginErrorPage());
		UserLoginCheckedFilter.setPortal(configModel.isPortal());
	}

	@Override
	public AccessHttpConfigModel toModel(Configuration.Module[] modules) {
		AccessHttpConfigModel model = new AccessHttpConfigModel();
		// Only the first module is read; an empty array throws ArrayIndexOutOfBoundsException.
		Configuration.Module module = modules[0];

		String encoding = module.getConfigValue("Encoding", "Request");
		model.setEncoding((encoding == null) ? MultipartResolver.DEFAULT_PAGEFLOW_ENCODING : encoding);

		AccessHttpConfigModel.FileUploadConfig fileUploadConfig = new AccessHttpConfigModel.FileUploadConfig();
		model.setFileUploadConfig(fileUploadConfig);

		fileUploadConfig.setExclude(module.getConfigValue("FileUpload", "Exclude"));

		// Missing sizes fall back to the resolver's current values; a present but non-numeric
		// value throws NumberFormatException from parseInt.
		String inMemorySize = module.getConfigValue("FileUpload", "InMemorySize");
		fileUploadConfig
				.setInMemorySize((inMemorySize == null) ? MultipartResolver.getUploadFileInmemorySize() : Integer
						.parseInt(inMemorySize));

		String maxSize = module.getConfigValue("FileUpload", "MaxSize");
		fileUploadConfig.setMaxSize((maxSize == null) ? MultipartResolver.getUploadFileMaxsize() : Integer
				.parseInt(maxSize));

		String tempDir = module.getConfigValue("FileUpload", "TempDir");
		fileUploadConfig.setTempDir((tempDir == null) ? "upload" : tempDir);
		
		try{
			// A missing value makes parseInt(null) throw too, so both an absent and a malformed
			// TimeOut give the default of 10.
			int suspend = Integer.parseInt(module.getConfigValue("Suspend","TimeOut"));
			model.setSuspend(suspend);
		}catch(Exception e){
			model.setSuspend(10);
			logger.debug("use default timeout" + model.getSuspend(),e);
		}
		
		model.setLoginExcludeUrls(module.getConfigValue("Login-Filter","Exclude"));
		model.setLoginIncludeUrls(module.getConfigValue("Login-Filter","Include"));
		model.setLoginErrorPage(module.getConfigValue("Login-Filter","LoginPage"));
		
		// Boolean.valueOf yields true only for "true" in any case; null or any other text gives
		// false.
		model.setPortal(Boolean.valueOf(module.getConfigValue("Accessed-Mode","Portal")));
		return model;
	}

	public void toModule(AccessHttpConfigModel model, Configuration.Module[] modules) {
		Configuration.Module module = modules[0];
		module.setValue("Encoding", "Request", model.getEncoding());

		AccessHttpConfigModel.FileUploadConfig fileUploadConfig = model.getFileUploadConfig();
		module.setValue("FileUpload", "Exclude", fileUploadConfig.getExclude());
		// Numbers and the boolean are stored as decimal and "true"/"false" text, which toModel
		// parses back.
		module.setValue("FileUpload", "InMemorySize", String.valueOf(fileUploadConfig.getInMemorySize()));
		module.setValue("FileUpload", "MaxSize", String.valueOf(fileUploadConfig.getMaxSize()));
		module.setValue("FileUpload", "TempDir", fileUploadConfig.getTempDir());
		
		module.setValue("Suspend", "TimeOut", String.valueOf(model.getSuspend()));
		
		module.setValue("Login-Filter","Exclude", model.getLoginExcludeUrls());
		module.setValue("Login-Filter","Include", model.getLoginIncludeUrls());
		module.setValue("Login-Filter","LoginPage", model.getLoginErrorPage());
		
		module.setValue("Accessed-Mode","Portal", String.valueOf(model.isPortal()));
		
	}

	public void toUnload() {
		//do nothing
	}

}
