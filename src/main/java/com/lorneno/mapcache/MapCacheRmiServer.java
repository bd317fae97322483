/*
 * Starts and stops the local RMI endpoint that peers send cache changes to. startRmiServer creates
 * a registry on the configured port and binds a ReadMapCacheImpl there. shutDownRmiServer needs
 * the objects that start stored: it unbinds the endpoint and unexports both.
 */
package com.lorneno.mapcache;

import com.lorneno.mapcache.util.MapCacheUtil;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class MapCacheRmiServer {

	/**
	 * Taken once, at class load, from the address-list entry that matches this host.
	 */
	private static final String port = MapCacheUtil.INSTANCE.getRmiPort();

	private static ReadMapCache readMapCache;

	private static Registry registry;

	private MapCacheRmiServer() {
	}

	/**
	 * start rmi server
	 * 
	 * @return bound rmi address
	 * @throws Exception
	 */
	public static String startRmiServer() throws Exception {
		String address = "rmi://localhost:" + port + "/ReadMapCache";
		readMapCache = new ReadMapCacheImpl();
		// createRegistry throws if the port is still taken, so a second start needs
		// shutDownRmiServer first.
		registry = LocateRegistry.createRegistry(Integer.parseInt(port));
		Naming.bind(address, readMapCache);

		return address;
	}

	public static void shutDownRmiServer() throws RemoteException,
			MalformedURLException, NotBoundException {
		String address = "rmi://localhost:" + port + "/ReadMapCache";
		Naming.unbind(address);
		// 释放端口和远程对象，重新部署时可再次启动
		UnicastRemoteObject.unexportObject(readMapCache, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

}
