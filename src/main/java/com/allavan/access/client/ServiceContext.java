/*
 * Builds client-side proxies for named services and business-logic components. It first resolves a
 * ServiceEndpoint and then wraps it in a ClientMessageInterceptor. The endpoint comes from one of
 * three places: the config set through setSpecServicesConfig merged with the process-wide config
 * loaded once in the static block, a ServiceEndpointFactory when no repository host was given, or
 * a remote repository queried over http using the constructor's host, port and web context. The
 * public locate methods differ only in invoke type ("service" or "biz") and in whether the proxy
 * gets a superclass or an interface. Each call yields a new proxy with its own UUID.
 */
package com.allavan.access.client;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.engine.component.ILogicComponent;
import com.allavan.engine.component.ILogicComponentAsyn;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.sca.host.IServiceInvoker;
import com.allavan.system.aop.ProxyFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.access.client.impl.ClientMessageInterceptor;
import com.peldelia.access.client.impl.ServiceEndpointFactory;
import com.peldelia.access.client.impl.UUIDGenerator;
import com.peldelia.ext.access.client.ServiceClient;
import com.peldelia.ext.access.client.ServiceEndpointsConfig;
import com.peldelia.ext.access.client.ServiceRegistry;
import com.peldelia.ext.access.client.ServiceRegistryForXml;
import com.peldelia.ext.runtime.resource.RuntimeHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class ServiceContext {
	
	private static final Logger logger = TraceLoggerFactory.getLogger(ServiceContext.class);

    private String repositoryHost;
    private String port;
    private String webContext;
    
    /**
     * Sent unchanged as the "uddiCredentials" parameter of the remote repository request; no other
     * path reads it.
     */
    private Properties uddiEnv;
    
    /**
	 * 存在：系统属性 EOS_SERVICEPATH 指定的文件
	 * 不存在：类路径下的 uddi-config.xml
	 */
    private static ServiceEndpointsConfig servicesConfig;
    
    /**
	 * 通过API设置的业务逻辑组件描述信息<br/>
	 */
    private ServiceEndpointsConfig specServicesConfig;
    
    static{
    	// Runs once per class load. servicesConfig stays null when the property is unset and no
    	// uddi-config.xml resource is found.
    	String servicesFilePath = null;

    	// A path given by the system property wins, and the classpath resource is then not looked
    	// at.
    	if (System.getProperty("EOS_SERVICEPATH") != null){
			servicesFilePath = System.getProperty("EOS_SERVICEPATH");
		}else{
			// 判断当前classpath下是否有uddi-config.xml
			InputStream inputStream = null;
			
			try {
				// The resource is looked up through ServiceRegistry's class loader, so it must be
				// visible there. A failure opening it is rethrown unchecked, which makes class
				// initialization fail with ExceptionInInitializerError, and later uses of
				// ServiceContext fail as well.
				URL url = ServiceRegistry.class.getClassLoader().getResource("uddi-config.xml");
				if(url != null ){
					inputStream = url.openStream();
				}	
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			if (inputStream != null) {
				servicesConfig =  ServiceRegistryForXml.load(inputStream);
			}
		}

        // servicesFilePath is set only in the property branch, so this load never follows the
        // classpath branch.
        if (!StringUtil.isNull(servicesFilePath)){
        	servicesConfig =  ServiceRegistryForXml.load(servicesFilePath);
        }
    }
    
    /**
	 * 此方法将系统属性、类路经下的配置信息（{@link #servicesConfig}）
	 * 加入{@link #specServicesConfig}后返回{@link #specServicesConfig}<br/>
	 */
    public ServiceEndpointsConfig getAllServicesConfig() {
    	// Global endpoints are appended into the caller's own list, once: those appended by an
    	// earlier call are taken out first. Returns null when nothing was set through the API, even
    	// if a global config exists.
    	if ((servicesConfig != null) && (this.specServicesConfig != null)) {
    		// 将全局配置信息追加到当前设置的配置信息中
    		this.specServicesConfig.getServicepoints().removeAll(servicesConfig.getServicepoints());
    		// The list held by the config passed to setSpecServicesConfig is changed in place, so
    		// the caller's own object also ends up holding the global endpoints.
    		this.specServicesConfig.getServicepoints().addAll(servicesConfig.getServicepoints());
    	}
		return this.specServicesConfig;
	}
    
    /**
     * 设置当前对外提供的业务逻辑组件描述信息
     * @param specServicesConfig
     */
    public void setSpecServicesConfig(ServiceEndpointsConfig specServicesConfig) {
		this.specServicesConfig = specServicesConfig;
	}
    
    public ServiceContext() {
        super();
    }

    public ServiceContext(String repositoryHost, String port, String webcontext, Properties uddiEnv) {
        super();
        this.repositoryHost = repositoryHost;
        this.port = port;
        this.webContext = webcontext;
        this.uddiEnv = uddiEnv;
    }

    /**
     * Resolves with invoke type "service" and sets businessInterface as the proxy's superclass
     * before building it.
     */
    public <T> T locateService(Class<T> businessInterface, String serviceName) throws Exception{
    	return locateService(businessInterface,serviceName,null);
    }
    
    public <T> T locateService(Class<T> businessInterface, String serviceName,Properties channelEnv)throws Exception{
    	ProxyFactory proxyFactory = getProxyFactory(serviceName,channelEnv);
    	proxyFactory.setSuperClass(businessInterface);
        return (T)proxyFactory.getProxy();
    }
    
    public ILogicComponent locateBizLogic(String componentName) throws Exception{
    	return locateBizLogic(componentName,null);
    }
    
    /**
     * Resolves with invoke type "biz" and builds the proxy for ILogicComponentAsyn, which
     * AsynLogicHelper relies on when it casts the result back.
     */
    public ILogicComponent locateBizLogic(String componentName,Properties channelEnv)throws Exception{
    	ProxyFactory proxyFactory = getProxyFactory(componentName,"biz",channelEnv);
    	proxyFactory.setInterfaces(new Class[]{ILogicComponentAsyn.class});
        return (ILogicComponent)proxyFactory.getProxy();
    }
    
    public IServiceInvoker locateService(String serviceName) throws Exception{
    	return locateService(serviceName, null);
    }
    
    /**
     * Same "service" resolution as the typed overload, but the proxy is built for IServiceInvoker.
     */
    @Deprecated
    public IServiceInvoker locateService(String serviceName,Properties channelEnv)throws Exception{
    	ProxyFactory proxyFactory =getProxyFactory(serviceName,channelEnv);
    	proxyFactory.setInterfaces(new Class[]{IServiceInvoker.class});
        return (IServiceInvoker)proxyFactory.getProxy();
    }

    public IServiceCaller locateServiceCall(String serviceName) throws Exception{
    	return locateServiceCall(serviceName, null);
    }
    
    /**
     * Same "service" resolution; the proxy is built for IServiceCaller instead.
     */
    public IServiceCaller locateServiceCall(String serviceName,Properties channelEnv)throws Exception{
    	ProxyFactory proxyFactory =getProxyFactory(serviceName,channelEnv);
    	proxyFactory.setInterfaces(new Class[]{IServiceCaller.class});
        return (IServiceCaller)proxyFactory.getProxy();
    }
    
    /**
     * Overloads that take no type use "service".
     */
    private ProxyFactory getProxyFactory(String componentName,Properties channelEnv)throws Exception{
    	return getProxyFactory(componentName,"service",channelEnv);
    }
    
    /**
     * 根据业务组件的名称和调用类型，获取业务组件服务
     * @param componentName 要获取的业务组件的名称
     * @param type 业务组件的调用类型，如“biz”或“service”
     * @param channelEnv 当前业务组件调用者传递的参数
     * @return 返回获取业务组件服务的代理工厂对象
     * @throws Exception
     */
    private ProxyFactory getProxyFactory(String componentName,String type,Properties channelEnv)throws Exception{
    	if (logger.isDebugEnabled()) {
    		logger.debug("get component '"+componentName+"'");
    	}
    	ServiceEndpoint serviceDest = null;
        // The config path needs both an API-set config (getAllServicesConfig returns null
        // otherwise) and an application-qualified name such as "app$comp". If either is missing,
        // control falls through to the factory or remote lookup. Each of the two
        // getAllServicesConfig calls removes and re-adds the global endpoints, which leaves the
        // list the same.
        if(getAllServicesConfig() != null && componentName.contains("$")){ //判断当前的服务信息是否存在
        	serviceDest = ServiceRegistryForXml.getServiceContext(componentName, type, getAllServicesConfig());
        	if (serviceDest == null) {
        		throw new ServiceNotFoundException("Service '" + componentName + "' is not found");
        	}
        	
			if (componentName.contains("$")) {
				// Keeps the text after the first "$"; for example "app$order$query" becomes
				// "order$query", and that short name is stored on the endpoint.
				componentName = componentName.substring(componentName
						.indexOf("$") + 1);
			}
			
			serviceDest.setServiceName(componentName);
        }else{
        	// repositoryHost is null for instances made with the no-argument constructor, so those
        	// resolve through ServiceEndpointFactory with the runtime's locate mode.
        	RuntimeHelper.ServiceLocateMode model = RuntimeHelper.getServiceLocateMode();
	    	
	    	if (repositoryHost == null ) {
	    		//用工厂来取服务
	    		ServiceEndpointFactory factory = new ServiceEndpointFactory();
	    		serviceDest = factory.createEndpoint(model, componentName, type);	    		
	    		
	    	}else {
	    		//组件名不含应用名时抛出异常
	    		if (componentName != null && !componentName.contains("$")) {
	    			if (logger.isErrorEnabled()) {
	    				logger.error("the component '" + componentName + "'" + " does not contain application name", new Object[]{componentName});
	    			}
	    			throw new ServiceNotFoundException("the component '" + componentName + "'" + "does not contain application name");
	    		}
	    		if(logger.isDebugEnabled()){
	    			logger.debug("remote service call");
	    		}
	    		MessageContext msgContext = new MessageContext();
	            // The repository is always addressed over http, built from the constructor's host,
	            // port and web context.
	            ServiceEndpoint endPoint = new ServiceEndpoint(repositoryHost,"http");
	            endPoint.setPort(port);
	            endPoint.setContext(webContext);
	            msgContext.getReq().addParam("serviceEndpoint", endPoint);
	            msgContext.getReq().addParam("serviceName", componentName);
	            msgContext.getReq().addParam("invokeType", type);
	            msgContext.getReq().addParam("uddiCredentials", uddiEnv);    
	            msgContext.getReq().addParam("isUddiserverAccess", true);
	            ServiceClient client = new ServiceClient(msgContext);
	            
	            client.send();
	
	            // The reply is read from the same MessageContext that carried the request.
	            InvokeResponse response = msgContext.getRes();
	            Object fault = response.getResult("exception");
	            // A fault, such as ServiceNotFoundException, is rethrown; else serviceDest is what
	            // "serviceEndpoint" holds.
	            if (fault != null && fault instanceof Exception) {
	            	throw (Exception) fault;
	            }
	            
	            serviceDest = (ServiceEndpoint) response.getResult("serviceEndpoint");
			}
        }
        
        // A new ProxyFactory and interceptor are made per call, so proxies share no endpoint or
        // channel state. channelEnv may be null, as the shorter overloads pass it.
        ProxyFactory proxyFactory = new ProxyFactory();
        ClientMessageInterceptor handler = new ClientMessageInterceptor();
        handler.setEndpoint(serviceDest);
        handler.setChannelEnv(channelEnv);
        handler.setUuId(UUIDGenerator.generate());
        proxyFactory.setHandler(handler);
        return proxyFactory;
    }
  
}
