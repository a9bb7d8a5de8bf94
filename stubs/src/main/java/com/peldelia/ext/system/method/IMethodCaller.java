/* Stand-in for the platform's remote method caller interface: what RMI clients call. */
package com.peldelia.ext.system.method;

import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IMethodCaller extends Remote {

	IPortableResult call(IPortableInput input) throws RemoteException;
}
