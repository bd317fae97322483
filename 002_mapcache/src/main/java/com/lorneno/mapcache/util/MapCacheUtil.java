package com.lorneno.mapcache.util;

import com.lorneno.mapcache.MapCacheRmiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum MapCacheUtil {
	INSTANCE;
	private final Log log=LogFactory.getLog(getClass());
	private String rmiPort="10112";
	private int invalidTime;
	private String rmiClient="rmi://localhost:10111/ReadMapCache";
	private String isSyncCache="0";
	/**
	 * @return Returns the rmiPort.
	 */
	public String getRmiPort() {
		return rmiPort;
	}
	
	/**
	 * @return Returns the invalidTime.
	 */
	public int getInvalidTime() {
		return invalidTime;
	}
	/**
	 * @return Returns the rmiClient.
	 */
	public String getRmiClient() {
		return rmiClient;
	}
	
	public String getIsSyncCache() {
		return isSyncCache;
	}

	/**
	 * @return Returns the log.
	 */
	public Log getLog() {
		return log;
	}

	public void loadMapCache(Object mapCache) throws IOException
	{
		ByteArrayOutputStream bos = null;
		ObjectOutputStream os = null;
		try {
			bos = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bos);
			os.writeObject(mapCache);
			os.flush();
			byte[] b = bos.toByteArray();
			MapCacheRmiClient.transferDataTOServer(b);
			getLog().info("loadMapCache方法同步成功！");
		} catch (Exception e) {
			getLog().error("loadMapCache方法异常:", e);

		} finally {
			if (bos != null)
				bos.close();
			if (os != null)
				os.close();
			os = null;
			bos = null;
		}
	}
}
