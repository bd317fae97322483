/*
 * Reads mapCache.properties from the context classpath once, when the single enum constant is
 * first used, and exposes the settings through getters. The semicolon-separated rmiServerIpAndPort
 * list is split: the entry whose host equals the local address gives this node's RMI port, and the
 * last entry that does not match becomes the peer's RMI URL. loadMapCache serializes an object and
 * passes the bytes to MapCacheRmiClient. isSerialAllowed checks class names against the configured
 * package prefixes.
 */
package com.lorneno.mapcache.util;

import com.lorneno.mapcache.MapCacheRmiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum MapCacheUtil
{
	INSTANCE;
	private final Log log = LogFactory.getLog(getClass());
	
	private String rmiPort;
	private String invalidTime;
	private String rmiClient;
	private String isSyncCache;
	private String[] serialAllowPackages;

	MapCacheUtil()
	{
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("mapCache.properties");
		Properties prop = new Properties(); 
        // If loading or parsing fails, the error is only logged, so rmiPort and rmiClient stay
        // null.
        try{

            prop.load(is); 
            String rmiServerIpAndPorts = (String) prop.get("rmiServerIpAndPort");
    		String[] ipAndPorts = rmiServerIpAndPorts.split(";");
    		// the entry matching the local address gives our own port, any other entry is the remote cache
    		for (String ipAndPort : ipAndPorts ) {
    			String hostAddress = InetAddress.getLocalHost().getHostAddress();
    			if (ipAndPort.substring(0, ipAndPort.lastIndexOf(":")).equals(hostAddress)) {

    				rmiPort = ipAndPort.substring(ipAndPort.lastIndexOf(":")+1);
    				
    			} else {

    				rmiClient = "rmi://"+ipAndPort+"/ReadMapCache";
    			}
    		}
        }catch(Exception e){
        	getLog().error("MapCacheUtil init error!", e);
        }finally{
        	try {
        		if (is != null) {
        			is.close();
        		}
        	} catch (IOException e) {
        		getLog().error("MapCacheUtil close error!", e);
        	}
        }
        
        // These are read after the finally block, so they are taken even when the address list
        // failed, and they are null when their key is absent.
        invalidTime = (String) prop.get("invalidTime");
        
        isSyncCache = (String) prop.get("isSyncCache");
        
        // 文件中没有这一项时用默认的包名前缀
        serialAllowPackages = prop.getProperty("serialAllowPackages",
        		"java.lang.;java.util.;java.math.;com.lorneno.mapcache.").split(";");
	}

	public String getRmiPort() {
		return rmiPort;
	}

	public String getInvalidTime() {
		return invalidTime;
	}

	public String getRmiClient() {
		return rmiClient;
	}

	public String getIsSyncCache() {
		return isSyncCache;
	}
	

	/**
	 * 对端传来的类是否允许反序列化
	 * 
	 * @param className
	 * @return 类名以 serialAllowPackages 中的一个包名前缀开头
	 */
	public boolean isSerialAllowed(String className) {
		for (String prefix : serialAllowPackages) {
			// Blank prefixes, such as one left by a trailing semicolon, are skipped so they do not
			// match every name; "java.util.HashMap" matches "java.util.".
			if (prefix.trim().length() > 0 && className.startsWith(prefix.trim())) {
				return true;
			}
		}
		return false;
	}

	public Log getLog() {
		return log;
	}
	
	@SuppressWarnings("resource")
	public void loadMapCache(Object object) throws IOException {

		ByteArrayOutputStream bos = null;
		ObjectOutputStream os = null;
		try {
			bos = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bos);
			os.writeObject(object);
			// Flushing writes the buffered data into bos before toByteArray copies it.
			os.flush();
			byte[] bytes = bos.toByteArray();
			MapCacheRmiClient.transferDataTOServer(bytes);
			getLog().info("loadMapCache方法同步成功！");
		} catch (Exception e) {

			getLog().error("loadMapCache方法异常:", e);
			// Non-IO failures, such as one from the RMI transfer, are wrapped so that callers only
			// ever see IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		} finally {

			if (bos != null) {
				bos.close();
			}

			if (os != null) {
				os.close();
			}

			os = null;

			bos = null;
		}

	}

}
