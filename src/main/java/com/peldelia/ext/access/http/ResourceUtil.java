/*
 * Maps a resource name to a content type by its extension, using a properties table loaded from
 * ContentType.properties beside this class. Names with no dot or an unknown extension fall back to
 * application/octet-stream.
 */
package com.peldelia.ext.access.http;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceUtil {

	
	private static Logger log = TraceLoggerFactory.getLogger(ResourceUtil.class);
	/**
	 * 缺省文件内容类型
	 */
	private static String DEFAULT_CONTENTTYPE="application/octet-stream";
	
	/**
	 * Keys must be lower-case extensions with the leading dot: for report.PDF, getContentType
	 * looks up .pdf.
	 */
	private static Properties contentTypes = new Properties();	
	private static void loadContentTypes() {
        InputStream resStream = ResourceUtil.class.getResourceAsStream("ContentType.properties");
        try {
            if (resStream != null) {
            	contentTypes.load(resStream);
            }
        } catch (IOException e) {
        	log.error("load 'ContentType.properties' error",e);
        } finally {
        	try {
				if(resStream != null){
					resStream.close();
				}
			} catch (IOException e) {
				log.debug(e);
			}
        }
    }
	
	/**
	 * 获取内容类型
	 * @param resourceName
	 * @return
	 */
	public static String getContentType(String resourceName){
		int idx = resourceName.lastIndexOf(".");
		//不存在.字符，认为无后缀
		if(idx < 0){
			return DEFAULT_CONTENTTYPE;
		}
		String extName=resourceName.substring(idx);
		// Loaded lazily on first use. If the file is absent or empty, the table stays empty and
		// loading is retried on every call.
		if(contentTypes.size() == 0){
			loadContentTypes();
		}
		String conType=contentTypes.getProperty(extName.toLowerCase());
		if(conType == null){
			return DEFAULT_CONTENTTYPE;
		}
		return conType;
	}
}
