/*
 * Looks up the remote ReadMapCache at the RMI address given by MapCacheUtil and hands it a
 * serialized byte payload; a fresh lookup is done on every transfer.
 */
package com.lorneno.mapcache;

import com.lorneno.mapcache.util.MapCacheUtil;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;

public class MapCacheRmiClient {

	/**
	 * 将数据传输到远程服务器
	 * 
	 * @param b
	 * @throws NotBoundException
	 * @throws IOException
	 * @throws ClassNotFoundException 
	 */
	public static void transferDataTOServer(byte[] b)
			throws NotBoundException, IOException, ClassNotFoundException {
		ReadMapCache readMapCache = (ReadMapCache) Naming.lookup(MapCacheUtil.INSTANCE.getRmiClient());
		readMapCache.readCache(b);
	}

}
