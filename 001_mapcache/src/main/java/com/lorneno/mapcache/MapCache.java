package com.lorneno.mapcache;

import static com.lorneno.mapcache.constant.MapCacheConstant.MAPCACHEINSTANSEKEY;

import com.lorneno.mapcache.constant.MapCacheConstant.ACTION;
import com.lorneno.mapcache.util.MapCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MapCache implements Serializable {

	private static final long serialVersionUID = -4136315538488424171L;

	private String mapCachekey;

	private static Map<String, Map<Object, Object>> mapCache = new HashMap<String, Map<Object, Object>>();

	private long invalidTime;

	private long currTime;

	private Object realCacheKey;

	private Object realCacheValue;

	private ACTION action;

	private static AtomicInteger timeOutCount = new AtomicInteger(0);

	private MapCache(String key) {

		mapCachekey = key;
		invalidTime = Long.parseLong(MapCacheUtil.INSTANCE.getInvalidTime())
				* 60 * 1000;
		currTime = System.currentTimeMillis();

		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put(MAPCACHEINSTANSEKEY, this);

		mapCache.put(key, map);

		action = ACTION.NEWINSTANCE;

		syncCache();
	}

	/**
	 * 同步缓存数据
	 */
	private void syncCache() {
		if (timeOutCount.get() >= 5
				|| "1".equals(MapCacheUtil.INSTANCE.getIsSyncCache())) {
			return;
		}

		ObjectOutputStream os = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bos);
			os.writeObject(this);
			os.flush();
			byte[] b = bos.toByteArray();
			MapCacheRmiClient.transferDataTOServer(b);
		} catch (Exception e) {
			if (e instanceof ConnectException) {
				MapCacheUtil.INSTANCE.getLog().warn(
						"MapCache rmi 通信异常[" + timeOutCount.incrementAndGet()
								+ "]次,超过5次将自动转换成单机方式运行！");
			} else {
				MapCacheUtil.INSTANCE.getLog().error(
						"MapCache 同步方法异常:mapCacheKey:" + mapCachekey, e);
			}
		}finally{
			try {
				if(bos!=null){
					bos.close();
				}
				if(os!=null){
					os.close();
				}	
			} catch (IOException e) {
				MapCacheUtil.INSTANCE.getLog().error("MapCache 同步方法OS流关闭异常:", e);
			}
			os = null;
			bos = null;
		}
	}

	public static MapCache getMapCache(String key) {
		return getMapCache(key, false);
	}

	public static MapCache getMapCache(String key, boolean isInit) {
		synchronized (key) {
			MapCache m = null;
			if (!mapCache.containsKey(key)) {
				return new MapCache(key);
			}
				m = (MapCache) mapCache.get(key).get(MAPCACHEINSTANSEKEY);
				if (isInit) {
					m.removeMapCache();
					return new MapCache(key);
				}
			if (m.invalidTime != 0) {
					if (m.checkInvaildTime()) {
						m.removeMapCache();
						return null;
					}
					m.currTime = System.currentTimeMillis();
					m.action = ACTION.UPDATEINSTANCE;

					m.syncCache();
			}
			return m;
		}
	}

	/**
	 * 设置数据过期时间，0永不过期
	 * 
	 * @param time
	 *            单位分钟
	 */
	public void setMapCacheTimeOut(int time) {
		synchronized (this) {
			invalidTime = time * 60 * 1000L;
			action = ACTION.UPDATEINSTANCE;
			syncCache();
		}
	}

	private boolean checkInvaildTime() {
		long time = System.currentTimeMillis();
		time -= this.currTime;
		if (time > this.invalidTime) {
			return true;
		}
		return false;
	}

	/**
	 * add cache data
	 * 
	 * @param key
	 * @param value
	 */
	public boolean put(Object key, Object value) {
			Map<Object, Object> map = mapCache.get(mapCachekey);
			if (map == null) {
				return false;
			}
			map.put(key, value);

			realCacheKey = key;
			realCacheValue = value;
			action = ACTION.PUTREALCACHE;
			syncCache();
		
		return true;
	}

	public synchronized boolean syncPut(Object key, Object value) {
		return this.put(key, value);
	}

	/**
	 * 同步获取缓存数据
	 * 
	 * @param key
	 * @return
	 */
	public synchronized Object syncGet(Object key) {
		return this.get(key);
	}

	/**
	 * 获取缓存数据
	 * 
	 * @param key
	 * @return object
	 */
	public Object get(Object key) {
			Map<Object, Object> map = mapCache.get(mapCachekey);
			if (map == null) {
				return null;
			}
		return map.get(key);
	}

	/**
	 * 删除单个缓存数据
	 * 
	 * @param key
	 */
	public void remove(Object key) {
			Map<Object, Object> map = mapCache.get(mapCachekey);
			if (map != null) {
				map.remove(key);
				realCacheKey = key;
				action = ACTION.REMOVEREALCACHE;
				syncCache();
			}
	}

	public synchronized void syncRemove(Object key) {
		this.remove(key);
	}

	/**
	 * 清空缓存数据
	 */
	public void clear() {
			Map<Object, Object> map = mapCache.get(mapCachekey);
			if (map != null) {
				map.clear();
				map.put(MAPCACHEINSTANSEKEY, this);
				action = ACTION.CLEARREALCACHE;
				syncCache();
			}
	}

	public synchronized void syncClear() {
		this.clear();
	}

	public void removeMapCache() {
		mapCache.remove(mapCachekey);
		action = ACTION.REMOVEMAPCACHE;
		syncCache();
	}

	public synchronized void syncRemoveMapCache() {
		this.removeMapCache();
	}

	public Map<Object, Object> getCacheData() {
		Map<Object, Object> map = new HashMap<Object, Object>();
			map.putAll(mapCache.get(mapCachekey));
		map.remove(MAPCACHEINSTANSEKEY);
		return map;
	}

	protected static Map<Object, Object> getAllCacheData() {
		Map<Object, Object> map = new HashMap<Object, Object>();
			map.putAll(mapCache);
		return map;
	}

	protected String getMapCachekey() {
		return mapCachekey;
	}

	protected static Map<String, Map<Object, Object>> getMapCache() {
		return mapCache;
	}

	protected Object getRealCacheKey() {
		return realCacheKey;
	}

	protected Object getRealCacheValue() {
		return realCacheValue;
	}

	protected ACTION getAction() {
		return action;
	}

	protected static AtomicInteger getTimeOutCount() {
		return timeOutCount;
	}

}
