/*
 * Picks a ServiceEndpoint for a name of the form "app$service". A CommonService group in the local
 * user configuration whose serviceName equals the part after "$" takes priority, and a new
 * endpoint is built from it. Otherwise the first endpoint in the list whose app name, type and
 * service-name pattern all match is returned, or null if none does. isMatch holds the wildcard
 * rules used for the pattern check.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.system.utility.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientHelper {
	
	private static String SERVICE = "service";
	
	private static String BIZ = "biz";
	
	/**
	 * serviceName must contain "$". serviceEndpoints is read only when no common-service group
	 * matches.
	 */
	public static ServiceEndpoint getServiceEndpoint(String serviceName,String serviceType,List<ServiceEndpoint> serviceEndpoints){
		if(!serviceName.contains("$")){
			throw new RuntimeException("the service format must be logicName$serviceName,but current input is  '"+serviceName+"'");
		}
		ServiceEndpoint endpoint = null;
		 Configuration.Group group=getCommnService(serviceName);
		 if(group!=null){
			 endpoint=injectCommonService(group);
		 }
		 else{
			 String[] names = StringUtil.tokenizeToStringArray(serviceName, "$");
			for(ServiceEndpoint serviceEndpoint: serviceEndpoints){
				 String appName = serviceEndpoint.getAppName();
			 	 String type = serviceEndpoint.getType();
			 	 // An endpoint with a null or empty type counts as a "service" endpoint only. For
			 	 // example, type "" matches a request for "service" but not one for "biz".
			 	 if(appName.equals(names[0])
				   && (((type == null || "".equals(type))&& SERVICE.equals(serviceType)) || (type != null && type.equals(serviceType)))
				){
					 String servicePattern = serviceEndpoint.getServiceName();
					 if(isMatch(names[1],servicePattern)){
					 	// List order decides: the first endpoint that matches wins, even if later
					 	// ones match too.
					 	return serviceEndpoint; 
					 }
				 }	 
			 }
		 }
		 return endpoint;
	}
	
	/**
	 * Compares dot-separated segments after turning "/" into ".". "*" matches one segment, and a
	 * trailing "*" also matches any further segments. "com.peldelia.eos.biz/a" matches
	 * "com.peldelia.*", but "com.peldelia.eos.biz" does not match "*.peldelia.eos.*.*".
	 */
	public static boolean isMatch(String serviceName,String pattern){
		// Both sides are normalised, so "a/b" is compared as "a.b" against a pattern such as
		// "a.*".
		int index = serviceName.lastIndexOf("/");
		if(index>-1){
			serviceName=serviceName.replace('/', '.');
		}
		index = pattern.lastIndexOf("/");
		if(index > -1){
			pattern = pattern.replace('/', '.');
		}
		
		String[] names = StringUtil.tokenizeToStringArray(serviceName, ".");
		String[] patterns = StringUtil.tokenizeToStringArray(pattern, ".");
		
		// Because of this check, a trailing "*" needs at least one segment: "a.*" does not match
		// "a" (2 pattern parts against 1).
		if(patterns.length>names.length) return false;
		
		for(int i=0;i<patterns.length;i++){
			String vServiceName = names[i];
			String vPattern = patterns[i];
			if(!vPattern.equals("*") && !vPattern.equals(vServiceName)){
				return false;
			}
		}
		boolean isLastStar =  patterns[patterns.length-1].equals("*");
		// Without a trailing "*", the counts must be equal, so "com.peldelia" does not match
		// "com.peldelia.eos".
		if(!isLastStar && patterns.length!=names.length) return false;
		return true;
	}
	
	/**
	 * Needs exactly two "$" parts. When several groups carry the same serviceName, the group map's
	 * iteration order decides which one is returned.
	 */
	private static Configuration.Group getCommnService(String serviceName){
		String[] names = StringUtil.tokenizeToStringArray(serviceName, "$");
		Configuration conf = ConfigurationFactory.getUserLocalConfiguration();
		if(conf!=null){
			Configuration.Module module=conf.getModule("CommonService");
			if(module!=null){
				Map<String, Configuration.Group> groups=module.getGroups();
				  if(groups!=null){
					Iterator<String> it=groups.keySet().iterator();
					while(it.hasNext()){
						Configuration.Group group=groups.get(it.next());
						String groupServiceName=group.getValue("serviceName").getValue();
						if((names.length==2)&&(names[1].equals(groupServiceName))){
							return group;
						}
					}
				  }
			}
		}
		return null;
	}
	
	/**
	 * The config value "priority" becomes the endpoint's order; every other field copies the value
	 * of the same name.
	 */
	private static ServiceEndpoint injectCommonService(Configuration.Group group){
		ServiceEndpoint  endpoint=new ServiceEndpoint();
		endpoint.setProtrol(group.getConfigValue("protocol"));
		endpoint.setAppName(group.getConfigValue("appName"));
		endpoint.setContext(group.getConfigValue("context"));
		endpoint.setHost(group.getConfigValue("host"));
		endpoint.setPort(group.getConfigValue("port"));
		endpoint.setExtension1(group.getConfigValue("extension1"));
		endpoint.setExtension2(group.getConfigValue("extension2"));
		endpoint.setExtension3(group.getConfigValue("extension3"));
		endpoint.setExtension4(group.getConfigValue("extension4"));
		endpoint.setExtension5(group.getConfigValue("extension5"));
		endpoint.setExtension6(group.getConfigValue("extension6"));
		endpoint.setOrder(group.getConfigValue("priority"));
		endpoint.setType(group.getConfigValue("type"));
		return endpoint;
	}
	/**
	 * Prints true on each line when matching behaves as documented. The fifth-from-last check
	 * expects no match, so it prints the negated result.
	 */
	public static void main(String[] args) {
		boolean isMatch = false;
		isMatch = isMatch("com.peldelia.eos.biz/a", "com.peldelia.*");
		System.out.println(isMatch);
		isMatch = isMatch("com.peldelia.eos.biz", "*.*");
		System.out.println(isMatch);
		isMatch = isMatch("com.peldelia.eos.biz", "com.*.eos.biz");
		System.out.println(isMatch);
		isMatch = isMatch("com.peldelia.eos.biz", "*.peldelia.eos.biz");
		System.out.println(isMatch);
		isMatch = isMatch("com.peldelia.eos.biz", "*.peldelia.eos.*");
		System.out.println(isMatch);
		isMatch = isMatch("com.peldelia.eos.biz", "*.peldelia.eos.*.*");
		System.out.println(!isMatch);
		isMatch = isMatch("com.peldelia.eos.biz", "com.peldelia.eos.biz");
		System.out.println(isMatch);
		isMatch = isMatch("com.peldelia.eos.component/servicen", "com.peldelia.eos.*.*");
		System.out.println(isMatch);
	}
}
