package com.lorneno.mapcache;

import com.lorneno.mapcache.util.MapCacheUtil;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class MapCacheRmiServer {

	private static final String port = MapCacheUtil.INSTANCE.getRmiPort();

	private MapCacheRmiServer() {
	}

	/**
	 * start rmi server
	 * 
	 * @return bound rmi address
	 * @throws Exception
	 */
	public static String startRmiServer() throws Exception {
		String address = "";
		address = "rmi://localhost:" + port + "/ReadMapCache";
		ReadMapCache readMapCache = new ReadMapCacheImpl();
		LocateRegistry.createRegistry(Integer.parseInt(port));
		Naming.bind(address, readMapCache);

		return address;
	}

	public static void shutDownRmiServer() throws RemoteException,
			MalformedURLException, NotBoundException {
		String address = "rmi://localhost:" + port + "/ReadMapCache";
		Naming.unbind(address);
	}

}
