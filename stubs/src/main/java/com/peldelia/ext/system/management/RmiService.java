/* Stand-in for the platform's RMI service: a java.rmi registry at a port, created when none runs there. */
package com.peldelia.ext.system.management;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

public class RmiService {

	private static final Map<String, RmiService> SERVICES = new HashMap<String, RmiService>();

	private final Registry registry;
	private final RMIClientSocketFactory csf;
	private final RMIServerSocketFactory ssf;
	private final Map<String, Remote> published = new HashMap<String, Remote>();

	private RmiService(Registry registry, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) {
		this.registry = registry;
		this.csf = csf;
		this.ssf = ssf;
	}

	/**
	 * The registry at port: created in this JVM (so binding needs no class download), or, when the
	 * port is taken, the one already running at ip:port. Null socket factories mean plain sockets.
	 */
	public static synchronized RmiService getRmiService(String ip, int port, RMIClientSocketFactory csf,
			RMIServerSocketFactory ssf) throws RemoteException {
		String key = ip + ":" + port;
		RmiService service = SERVICES.get(key);
		if (service == null) {
			Registry registry;
			try {
				registry = csf == null && ssf == null ? LocateRegistry.createRegistry(port)
						: LocateRegistry.createRegistry(port, csf, ssf);
			} catch (ExportException inUse) {
				registry = LocateRegistry.getRegistry(ip, port, csf);
				registry.list();
			}
			service = new RmiService(registry, csf, ssf);
			SERVICES.put(key, service);
		}
		return service;
	}

	/** Exports the remote object (when not yet exported) and binds it under name. */
	public synchronized void publish(String name, Object object) throws RemoteException {
		if (!(object instanceof Remote)) {
			throw new IllegalArgumentException(name + ": only a java.rmi.Remote object can be published");
		}
		Remote remote = (Remote) object;
		Remote stub;
		try {
			stub = csf == null && ssf == null ? UnicastRemoteObject.exportObject(remote, 0)
					: UnicastRemoteObject.exportObject(remote, 0, csf, ssf);
		} catch (ExportException alreadyExported) {
			stub = RemoteObject.toStub(remote);
		}
		registry.rebind(name, stub);
		published.put(name, remote);
	}

	/** Unbinds name and unexports the object published under it. */
	public synchronized void unpublish(String name) throws RemoteException {
		try {
			registry.unbind(name);
		} catch (NotBoundException ignored) {
		}
		Remote remote = published.remove(name);
		if (remote != null && !published.containsValue(remote)) {
			try {
				UnicastRemoteObject.unexportObject(remote, true);
			} catch (NoSuchObjectException ignored) {
			}
		}
	}
}
