/*
 * Prepares the data context for a service call and sends it back with the response. For calls
 * without "isLocalCall", beforeComplete tags the context stack with a combined request id and
 * accepts the caller's authorization flag and user context only from a trust domain. Otherwise it
 * falls back to an anonymous portal user, or rejects the call. When it installs a context while no
 * stack is active, it marks the request with "___#$needReset", which afterComplete reads to reset
 * the current data context.
 */
package com.peldelia.access.client.impl.context;

import com.allavan.access.client.IServiceHandler;
import com.allavan.access.client.MessageContext;
import com.allavan.access.client.exception.EOSAccessRuntimeException;
import com.allavan.common.config.ConfigurationFactory;
import com.allavan.common.muo.VirtualUserObjectTypes;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.access.security.ITrustDomainManager;
import com.peldelia.ext.access.security.TrustDomainManagerProvider;
import com.peldelia.ext.common.muo.CustomObjectProviderProvider;
import com.peldelia.ext.common.muo.MUODataContextHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServiceSecurityHandler implements IServiceHandler{
    private static final Logger logger = TraceLoggerFactory
            .getLogger(ServiceSecurityHandler.class);

    @Override
    public void afterComplete(MessageContext msgContext) {
        // Callers without "isLocalCall" get the server's current muo context back as the "muo"
        // result.
        if (msgContext.getReq().getParam("isLocalCall") == null) {
            msgContext.getRes().addResult("muo", DataContextManager.current().getMUODataContext());
        }
        Boolean needReset = (Boolean)msgContext.getReq().getParam("___#$needReset");
        // Only presence is tested; beforeComplete only ever stores true under this key.
        if (needReset != null) {
            DataContextManager.current().reset();
        }
    }

    @Override
    public void beforeComplete(MessageContext msgContext) throws Exception {
        if (msgContext.getReq().getParam("isLocalCall") == null) {
            String clientRequstId = (String)msgContext.getReq().getParam("requestId");
            String serverRequestId = UUID.randomUUID().toString();
            // For example, client id "abc" gives "abc_" followed by a random UUID, and a missing
            // client id gives "null_" plus the UUID through string concatenation.
            String newRequsetId = clientRequstId + "_" +serverRequestId;
            DataContextManager.current().getContextStack().setUniqueID(newRequsetId);
            ITrustDomainManager trustMgr = TrustDomainManagerProvider.getInstance().getTrustDomainManager();
            boolean trustDomain = trustMgr.isTrustDomain(msgContext);
            // The caller's authorization flag is applied only for a trusted domain; otherwise the
            // current setting is left as it is.
            if (trustDomain) {
                DataContextManager.current().setAuthorized((Boolean) msgContext.getReq().getParam("isauthorized"));
            }

            IMUODataContext muo=null;
            // The caller's muo is used only when the caller is trusted, sent one, and that muo
            // carries a user object. Every other case goes to the anonymous branch.
            if(!trustDomain || msgContext.getReq().getParam("muo") == null || ((IMUODataContext)msgContext.getReq().getParam("muo")).getUserObject() == null){
                
                
                // 是否允许匿名访问：允许则使用虚拟用户（PortalUser），不允许直接抛出运行异常。
                if(isAllowAnonymous()){
                    // Anonymous calls run as the provider's virtual portal user, wrapped in a new
                    // muo context under the key "userObject".
                    IUserObject userObject = CustomObjectProviderProvider.getProvider().getVirtualUserObject(VirtualUserObjectTypes.PORTAL_USER);
                    Map userMap = new HashMap();
                    userMap.put("userObject", userObject);
                    muo = MUODataContextHelper.create(userMap);
                    DataContextManager.current().setMUODataContext(muo);
                    // The reset is requested only when the context stack is null or empty.
                    if (DataContextManager.current().getContextStack() == null ||
                            DataContextManager.current().getContextStack().size() == 0)
                        msgContext.getReq().addParam(
                                "___#$needReset", Boolean.valueOf(true));
                }else{
                    // Rejected with CLIENT_12000015 when anonymous access is turned off.
                    throw new EOSAccessRuntimeException(EOSAccessRuntimeException.CLIENT_12000015);
                }
            }else{
                muo = (IMUODataContext)msgContext.getReq().getParam("muo");
                DataContextManager.current().setMUODataContext(muo);
                if(DataContextManager.current().getContextStack() == null
                        || DataContextManager.current().getContextStack().size() == 0)
                    msgContext.getReq().addParam(
                            "___#$needReset", Boolean.valueOf(true));
            }
        }
    }

    /**
     * Anonymous access is allowed when there is no user configuration, when StringUtil.isNull
     * accepts the value, or when the value is exactly "true". Any other value, such as "TRUE" or
     * "false", denies it.
     */
    private boolean isAllowAnonymous(){
        Configuration userConf = ConfigurationFactory.getUserLocalConfiguration();
        String strAllowAnonymous=null;
        if(userConf != null){
            strAllowAnonymous = userConf.getConfigValue("SecuritySetting","userIdentity","isAllowAnonymous");
        }
        if(StringUtil.isNull(strAllowAnonymous) || "true".equals(strAllowAnonymous)){
            return true;
        }else{
            return false;
        }
    }

}
