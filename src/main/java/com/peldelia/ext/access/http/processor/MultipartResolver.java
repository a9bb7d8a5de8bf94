/*
 * Turns a multipart/form-data request into a MultipartRequest carrying the form fields and
 * uploaded files, parsed with Commons FileUpload. Form values are collected as field name to
 * String array, and files as field name to a single IUploadFile or an IUploadFile array. Encoding,
 * temp directory and size limits are static settings shared by every instance and set through the
 * static setters. Failures are logged and rethrown as unchecked exceptions.
 */
package com.peldelia.ext.access.http.processor;

import com.allavan.access.http.IMultipartResolver;
import com.allavan.access.http.security.HttpSecurityServletRequest;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSException;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.access.http.impl.processor.UploadFileUtil;
import com.peldelia.ext.access.http.IUploadFile;
import com.peldelia.ext.common.logging.EngineLogger;
import com.peldelia.ext.common.logging.LoggerFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartResolver implements IMultipartResolver {

	public static final String DEFAULT_PAGEFLOW_ENCODING = "GBK";

	/**
	 * The default GBK is used both for part headers, and so for file names, and for form field
	 * values. Setting null leaves both to the library's default.
	 */
	private static String encoding = DEFAULT_PAGEFLOW_ENCODING;
	
	/**
	 * Null until setFileUploadTempDir is called. Until then resolveMultipart fails on the exists
	 * check, and the error surfaces as an EOSRuntimeException.
	 */
	private static File fileUploadTempDir = null;
	
	/**
	 * Total request size limit in bytes, passed to setSizeMax: 5242880 is 5 × 1024 × 1024, i.e. 5
	 * MiB.
	 */
	private static int uploadFileMaxsize = 5242880;
	
	/**
	 * Parts up to this many bytes (10240, i.e. 10 KiB) stay in memory; larger ones are written to
	 * the temp directory.
	 */
	private static int uploadFileInmemorySize = 10240;
	
	/**
	 * Instance fields that are never cleared, so entries accumulate across calls on the same
	 * resolver.
	 */
	private Map multipartFiles = new HashMap();
	private Map multipartParameters = new HashMap();
	
	private static Logger logger = TraceLoggerFactory.getLogger(MultipartResolver.class);

	/** 向数组末尾追加一个字符串，返回新数组 */
    private static String[] addStringToArray(String[] array, String str) {
        // A null or empty array yields a one-element array. Otherwise ["a"] plus "b" gives a new
        // ["a", "b"] and the input is left unchanged.
        if (array == null || array.length == 0)
            return new String[] { str };

        String[] newArr = new String[array.length + 1];
        System.arraycopy(array, 0, newArr, 0, array.length);
        newArr[array.length] = str; 
        return newArr;
    }
    
	/**
	 * 解析上传文件请求，返回包含表单参数和上传文件的请求。
	 */
	public HttpServletRequest resolveMultipart(
			HttpServletRequest request) {
		try {
			String encType= request.getContentType();
			// The content type is compared by prefix, ignoring case. A missing type or any other
			// type returns the request unchanged.
			if (encType == null || !encType.toLowerCase().startsWith("multipart/form-data")){
				//不是上传文件的请求
				return request;
			}
			EngineLogger engineLog = LoggerFactory.getUploadFileCurrentEngineLogger();
			try {
	            // mkdirs also creates any missing parent directories.
	            if (!fileUploadTempDir.exists())
	                fileUploadTempDir.mkdirs();
	            ServletFileUpload upload = new ServletFileUpload(
	                    new DiskFileItemFactory(uploadFileInmemorySize, fileUploadTempDir));

	            if (encoding != null)
	                upload.setHeaderEncoding(encoding);

				upload.setSizeMax(uploadFileMaxsize);
	            List items = upload.parseRequest(request);
	            Iterator iter = items.iterator();
	            while (iter.hasNext()) {
	                FileItem item = (FileItem) iter.next();
	                if (item.isFormField()) {
	                    String value = null;
	                    try {
	                        if (encoding != null){
	                            value = item.getString(encoding);
	                        }else
	                        	value = item.getString();
	                    }
	                    catch (UnsupportedEncodingException e) {
	                        // On an unsupported encoding the value is read again with the
	                        // library's default charset instead of failing the request.
	                        e.printStackTrace();
	                        //转码异常，以默认方式获取字符串
	                        value = item.getString();
	                    }
	                    
	                    // Values from a security-wrapping request pass through its filterString
	                    // before being stored.
	                    if (request instanceof HttpSecurityServletRequest){
	                    	HttpSecurityServletRequest securityRequest = (HttpSecurityServletRequest)request;
	                    	value = securityRequest.filterString(value);
	                    }
	                    
	                    // Repeated field names append in arrival order: fields a=1 then a=2 end as
	                    // a → ["1", "2"].
	                    String[] curParam = (String[]) multipartParameters.get(item.getFieldName());
	                    if (curParam == null) {
	                        // simple form field
	                    	multipartParameters.put(item.getFieldName(), new String[] { value });
	                    }
	                    else {
	                        // array of simple form fields
	                    	String[] newParam = addStringToArray(curParam, value);
	            			multipartParameters.put(item.getFieldName(), newParam);
	                    }
	                }
	                else {
	                    // process uploaded file
	                    String fileName = item.getName();

                        // A file input left empty arrives with a blank name. It is skipped, so it
                        // adds no file entry.
                        if (null == fileName || fileName.trim().length() == 0) {
                            continue;
                        }
	                    //开始时间
						long beginTime = System.currentTimeMillis();
						
						// The timing covers saving into the temp directory. Name, size, path and
						// elapsed time are logged only when the engine log is enabled.
						IUploadFile uploadFile = UploadFileUtil.doUploadFile(item, fileUploadTempDir.getAbsolutePath());
						//记录上传文件的信息到日志中
						if(engineLog.isEngineEnabled()){
							engineLog.log("upload",StringUtil.concat(new Object[]{"[@uploadFileName][", uploadFile.getClientFileName(), "][@uploadFileSize][",
									Long.valueOf(uploadFile.getSize()), "][@uploadFileSavePath][", uploadFile.getFilePath(),
									"][@runningTime][", Long.valueOf(System.currentTimeMillis() - beginTime),"ms]"}));
						}
	                                              
                        // Indexed names such as file[0] and file[1] are merged under file.
                        String fieldName =getFormFileName(item.getFieldName());
	                    
	                    // The value's shape grows with the count. The first file is stored alone,
	                    // the second turns it into a two-element array, and each later one is
	                    // copied into an array one longer.
	                    Object files = multipartFiles.remove(fieldName);
                        if (files == null) {
                            // single file for key
                            multipartFiles.put(fieldName, uploadFile);
                        }
                        else if (files instanceof IUploadFile) {
                            // cast to IUploadFile
                            IUploadFile[] filesArr = new IUploadFile[2];
                            filesArr[0] = (IUploadFile)files;
                            filesArr[1] = uploadFile;
                            multipartFiles.put(fieldName, filesArr);
                        }
                        else {
                            // cast to array of IUploadFile
                        	IUploadFile[] filesArr = (IUploadFile[])files;
                        	IUploadFile[] filesNewArr = new IUploadFile[filesArr.length + 1];
                            System.arraycopy(filesArr, 0, filesNewArr, 0, filesArr.length);
                            filesNewArr[filesArr.length] = uploadFile;
                            multipartFiles.put(fieldName, filesNewArr);
                        }
	                }
	            }
	            MultipartRequest multiRequest = new MultipartRequest(
						request, multipartParameters,multipartFiles);
				return multiRequest;
			} catch (Exception e) {
				// Logged to the upload engine log here, then again by the outer handler, which
				// converts the exception.
				engineLog.log("upload",e);
				throw e;
			}
		} catch (Exception e) {
		    logger.error(e);

			// Size violations keep the permitted and actual byte counts, e.g. permitted 5242880
			// against a 6000000-byte request.
			if (e instanceof FileUploadBase.SizeLimitExceededException) {
				long permittedSize = ((FileUploadBase.SizeLimitExceededException) e).getPermittedSize();
				long actualSize = ((FileUploadBase.SizeLimitExceededException) e).getActualSize();
				throw new UploadFileSizeLimitExceededException(
						permittedSize, actualSize);
			} else if (e instanceof EOSRuntimeException) {
				// Unchecked platform errors pass through unchanged. A checked EOSException keeps
				// its code, and anything else gets the fixed code below.
				throw (EOSRuntimeException) e;			
			} else if (e instanceof EOSException) {
				throw new EOSRuntimeException(((EOSException) e).getCode(),
					((EOSException) e).getMessage(), ((EOSException) e).getCause());			
			} else {
				throw new EOSRuntimeException("12101005",e.getMessage(),e);
				}
			}
	}


	/**
	 * 获得表单文件项的名称 如file[0]/file[1]获得file
	 * 
	 * @param key
	 * @return
	 */
	private String getFormFileName(String key) {
		// Cuts at the first bracket only when the name ends in ]: a[1][2] gives a, while file and
		// a[b are returned unchanged.
		int pos = key.indexOf("[");
		if (key.endsWith("]") && pos >= 0) {
			key = key.substring(0, pos);
		}
		return key;
	}


	/**
	 * @return the encoding
	 */
	public static String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding the encoding to set
	 */
	public static void setEncoding(String encoding) {
		MultipartResolver.encoding = encoding;
	}
	
    /**
	 * @return the fileUploadTempDir
	 */
	public static File getFileUploadTempDir() {
		return fileUploadTempDir;
	}

	/**
	 * @param fileUploadTempDir the fileUploadTempDir to set
	 */
	public static void setFileUploadTempDir(File fileUploadTempDir) {
		MultipartResolver.fileUploadTempDir = fileUploadTempDir;
	}

	/**
	 * @return the uploadFileInmemorySize
	 */
	public static int getUploadFileInmemorySize() {
		return uploadFileInmemorySize;
	}

	/**
	 * @param uploadFileInmemorySize the uploadFileInmemorySize to set
	 */
	public static void setUploadFileInmemorySize(int uploadFileInmemorySize) {
		MultipartResolver.uploadFileInmemorySize = uploadFileInmemorySize;
	}

	/**
	 * @return the uploadFileMaxsize
	 */
	public static int getUploadFileMaxsize() {
		return uploadFileMaxsize;
	}

	/**
	 * @param uploadFileMaxsize the uploadFileMaxsize to set
	 */
	public static void setUploadFileMaxsize(int uploadFileMaxsize) {
		MultipartResolver.uploadFileMaxsize = uploadFileMaxsize;
	}
}
