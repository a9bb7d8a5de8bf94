/*
 * Exposes the online users held by OnlineUserManager to a management bean, offering a lookup by
 * unique id and a listing that returns copies of UserObject entries in place of the registered
 * ones.
 */
package com.allavan.access.http.mbean;

import com.allavan.access.http.OnlineUserManager;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.UserObject;

public class OnlineUserMonitor implements OnlineUserMonitorMBean{
    
    /**
     * 获得用户信息
     */
    public IUserObject findOnlineUser(String uniqueId) {
        
        return OnlineUserManager.getUserObjectsByUniqueId(uniqueId);
    }

    /**
     * 获得所有在线用户信息
     */
    public IUserObject[] listOnlineUsers() {
        IUserObject[] uos = OnlineUserManager.getUserObjects();
        if(uos.length==0){
            return uos;
        }
        IUserObject[] retUOs = new IUserObject[uos.length];
        for(int i=0;i<uos.length;i++){
            // UserObject entries are shallow-cloned and the clone is cleared before return; other
            // implementations are returned as they are.
            if(uos[i] instanceof UserObject){
                retUOs[i] = ((UserObject)uos[i]).shallowClone();
                retUOs[i].clear();
            }else{
                retUOs[i] = uos[i];
            }
        }
        return retUOs;
    }
}
