package com.lorneno.mapcache;

import com.lorneno.mapcache.util.MapCacheUtil;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * map cache rmi server 
 */

public class MapCacheRmiServer {
	private static final String port=MapCacheUtil.INSTANCE.getRmiPort();
	private static String ADDRESS;
	private MapCacheRmiServer() {
	
	}
	public static String startRmiServer() throws Exception {
		ADDRESS = new StringBuilder("rmi://localhost:").append(port).append(
				"/ReadMapCache").toString();
		ReadMapCache readMapCache = new ReadMapCacheImpl();
		LocateRegistry.createRegistry(Integer.parseInt(port));
		Naming.bind(ADDRESS, readMapCache);
		return ADDRESS;

	}

	public static void shutDownRmiServer() throws RemoteException,
			MalformedURLException, NotBoundException {
		Naming.unbind(ADDRESS);
	}
}
