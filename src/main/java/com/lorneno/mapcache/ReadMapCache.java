package com.lorneno.mapcache;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ReadMapCache extends Remote{

	/**
	 * 传递缓存数据
	 * 
	 * @param b
	 * @throws RemoteException
	 * @throws IOException
	 * @throws ClassNotFoundException 
	 */
	public void readCache(byte[] b) throws RemoteException, IOException, ClassNotFoundException;

}
