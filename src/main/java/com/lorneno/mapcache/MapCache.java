/*
 * Keeps named caches in one static map and sends each change of them to a peer node. Each cache is
 * an inner synchronized map that holds the data entries and, under MAPCACHEINSTANSEKEY, the
 * MapCache instance that owns it. A change (create, refresh, put, remove, clear, drop) stores its
 * kind in action, plus the touched key or value, and then commonTranseData serializes the whole
 * instance and hands the bytes to MapCacheRmiClient. getMapCache is the entry point: under a lock
 * on the interned key it creates, refreshes, reinitialises or expires a cache. Refused connections
 * are counted across all caches, and from five on nothing is sent.
 */
package com.lorneno.mapcache;

import static com.lorneno.mapcache.constant.MapCacheConstant.MAPCACHEINSTANSEKEY;

import com.lorneno.mapcache.constant.MapCacheConstant.ACTION;
import com.lorneno.mapcache.util.MapCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据存储放在服务器中。
 */
public final class MapCache implements Serializable {

	private static final long serialVersionUID = -4136315538488424171L;
	// 单线程按修改顺序发送
	private static final transient ExecutorService threadPool = Executors
			.newSingleThreadExecutor();
	private String mapCachekey;
	/**
	 * Maps each cache key to its inner map; ConcurrentHashMap lets threads register different keys
	 * at once.
	 */
	private static transient Map<String, Map<Object, Object>> mapCache = new ConcurrentHashMap<String, Map<Object, Object>>();
	/**
	 * Time to live in milliseconds, counted from currTime; 0 means the cache never expires, and
	 * getMapCache then neither refreshes nor resends it.
	 */
	private long invalidTime;
	private long currTime;
	/**
	 * Key and value of the latest put, or the key of the latest remove, serialized with the
	 * instance so the peer can repeat that change.
	 */
	private Object realCacheKey;
	private Object realCacheValue;
	private  ACTION action;
	/**
	 * Refused connections across all caches; commonTranseData stops sending once this reaches 5.
	 */
	private static transient volatile AtomicInteger timeOutCount = new AtomicInteger(
			0);
	/**
	 * When true, each change is sent on the caller's thread before the method returns; when false,
	 * a snapshot is queued on threadPool. The flag is serialized, so an instance received from a
	 * peer keeps it.
	 */
	private boolean isSyncTransferData = true;

	private MapCache(String key, int invalidTime) {
		this.mapCachekey = key;
		// Converts minutes to milliseconds; the long literal makes the last multiply long, so 3
		// gives 180000.
		this.invalidTime = invalidTime * 60 * 1000l;
		this.currTime = System.currentTimeMillis();
		Map<Object, Object> map = Collections.synchronizedMap(new HashMap<Object, Object>());
		map.put(MAPCACHEINSTANSEKEY, this);
		mapCache.put(key, map);
		this.action = ACTION.NEWINSTANCE;
		commonTranseData();
	}

	/**
	 * Snapshot for async sends: it copies every serialized field, so later changes to the original
	 * do not alter what the queued task writes.
	 */
	private MapCache(MapCache m) {
		this.mapCachekey = m.mapCachekey;
		this.invalidTime = m.invalidTime;
		this.currTime = m.currTime;
		this.realCacheKey = m.realCacheKey;
		this.realCacheValue = m.realCacheValue;
		this.action = m.action;
		this.isSyncTransferData = m.isSyncTransferData;
	}

	/**
	 * Nothing is sent while the node is stand-alone (5 or more refused connections) or while
	 * isSyncCache is "1". In async mode, put a followed by put b queues two copies that carry a
	 * and b, even if the queue has not drained yet.
	 */
	private void commonTranseData() {
		if (timeOutCount.get() >= 5
				|| "1".equals(MapCacheUtil.INSTANCE.getIsSyncCache())) {
			return;
		} else if (isSyncTransferData) {
			transeData();
		} else {
			// 发送此刻的副本，之后的修改不改变已排队的数据
			final MapCache copy = new MapCache(this);
			threadPool.execute(new Runnable() {

				@Override
				public void run() {
					copy.transeData();

				}
			});
		}
	}

	/**
	 * Java-serializes this instance and sends the bytes. A ConnectException counts as a refused
	 * connection and retries through commonTranseData, so one unreachable peer costs at most 5
	 * attempts. Any other failure, such as a key or value that cannot be serialized, is only
	 * logged, and the change stays local.
	 */
	private void transeData() {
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
						new StringBuilder("MapCache rmi 通信异常[").append(
								timeOutCount.incrementAndGet()).append(
								"]次,超过5次将自动转换成单机方式运行！").toString());
				commonTranseData();
				return;
			} else {
				MapCacheUtil.INSTANCE.getLog().error(
						new StringBuilder("MapCache 同步方法异常:mapCacheKey:")
								.append(mapCachekey).toString(), e);
			}

		} finally {
			try {
				if (bos != null)
					bos.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				MapCacheUtil.INSTANCE.getLog().error(
						"MapCache 同步方法OS流关闭异常:", e);
			}
			os = null;
			bos = null;
		}
	}

	public static MapCache getMapCache(String key) {
		return getMapCache(key,false);
	}

	public static MapCache getMapCache(String key, int invildTime) {
		return getMapCache(key, false, invildTime);
	}
	
	/**
	 * Locking key.intern() gives equal key strings one monitor, so two threads cannot both
	 * construct the same new cache. For an existing cache with a nonzero limit, a limit of 60000
	 * ms and 61000 ms idle removes it and returns null, and the next call creates an empty cache.
	 * With 50000 ms idle, the cache instead gets a new currTime and sends UPDATEINSTANCE.
	 */
	private static MapCache getMapCache(String key, boolean isInit,
			int invildTime) {
		synchronized (key.intern()) {
			MapCache m = null;
			if (!mapCache.containsKey(key)) {
				return new MapCache(key, invildTime);
			}
			m = (MapCache) mapCache.get(key).get(MAPCACHEINSTANSEKEY);
			if (isInit) {
				m.removeMapCache();
				return new MapCache(key, invildTime);
			} else {
				if (m.invalidTime != 0) {
					if (m.checkInvaildTime()) {
						m.removeMapCache();
						return null;
					} else {
						m.currTime = System.currentTimeMillis();
						m.action = ACTION.UPDATEINSTANCE;
						m.commonTranseData();
					}
				}
				return m;
			}
		}

	}

	/**
	 * The configured invalidTime string is parsed on every call and must be a valid int, or
	 * parseInt throws.
	 */
	public static MapCache getMapCache(String key, boolean isInit) {
		return getMapCache(key, isInit,
				Integer.parseInt(MapCacheUtil.INSTANCE.getInvalidTime()));
	}

	/**
	 * 设置数据过期时间，0永不过期
	 * 
	 * @param time
	 *            单位分钟
	 */
	public void setMapCacheTimeOut(int time) {
		// Applies only while no limit is set: a cache created with 2 minutes keeps 120000 ms after
		// setMapCacheTimeOut(1). The new limit counts from the existing currTime.
		synchronized (this) {
			if (this.invalidTime == 0) {
				this.invalidTime = time * 60 * 1000l;
				this.action=ACTION.UPDATEINSTANCE;
				commonTranseData();
			}
		}

	}

	/**
	 * True only when strictly more than invalidTime milliseconds have passed since currTime. With
	 * a limit of 0, any idle time counts as expired, which is why callers test for 0 first.
	 */
	private boolean checkInvaildTime() {
		long time = System.currentTimeMillis();
		time = time - this.currTime;
		if (time > this.invalidTime) {
			return true;
		}
		return false;
	}

	/**
	 * 取得已过期的缓存，不刷新使用时间
	 * 
	 * @return 过期时间不为0且已过期的缓存
	 */
	public static List<MapCache> getTimeOutMapCaches() {
		List<MapCache> list = new ArrayList<MapCache>();
		for (Map<Object, Object> map : new ArrayList<Map<Object, Object>>(
				mapCache.values())) {
			MapCache m = (MapCache) map.get(MAPCACHEINSTANSEKEY);
			if (m.invalidTime != 0 && m.checkInvaildTime()) {
				list.add(m);
			}
		}
		return list;
	}

	/**
	 * 缓存是否存在，不创建缓存，不刷新使用时间
	 * 
	 * @param key
	 * @return
	 */
	public static boolean containsMapCache(String key) {
		return mapCache.containsKey(key);
	}

	public String getCurrTime() {
		Date date = new Date(currTime);
		return date.toLocaleString();
	}

	public boolean put(Object key, Object value) {
		// Uses whatever inner map is registered under this key now; after removeMapCache there is
		// none, so put returns false without sending.
		Map<Object, Object> map = mapCache.get(mapCachekey);
		if (map == null)
			return false;
		map.put(key, value);
		this.realCacheKey = key;
		this.realCacheValue = value;
		this.action=ACTION.PUTREALCACHE;
		commonTranseData();
		return true;
	}

	/**
	 * The sync forms lock this instance, the same monitor setMapCacheTimeOut uses, so on one
	 * instance they run one at a time; the plain forms take no such lock.
	 */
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
		if (map == null)
			return null;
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
			this.realCacheKey = key;
			this.action=ACTION.REMOVEREALCACHE;
			commonTranseData();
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
			// map.clear() also drops the owner entry. It is put back because getMapCache and
			// getTimeOutMapCaches cast and dereference that entry.
			map.put(MAPCACHEINSTANSEKEY, this);
			this.action=ACTION.CLEARREALCACHE;
			commonTranseData();
		}
	}

	public synchronized void syncClear() {
		this.clear();
	}

	public void removeMapCache() {
		// Every instance with this key then finds no map until getMapCache creates a new one; the
		// message still goes out so the peer drops the cache too.
		mapCache.remove(mapCachekey);
		this.action=ACTION.REMOVEMAPCACHE;
		commonTranseData();
	}

	public synchronized void syncRemoveMapCache() {
		this.removeMapCache();
	}

	public Map<Object, Object> getCacheData() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		Map<Object, Object> data = mapCache.get(mapCachekey);
		if (data != null) {
			// putAll iterates data, and iterating a synchronizedMap requires holding its lock
			// while other threads put.
			synchronized (data) {
				map.putAll(data);
			}
		}
		map.remove(MAPCACHEINSTANSEKEY);
		return map;
	}

	/**
	 * Copies only the outer map; the inner maps stay the live ones.
	 */
	protected static Map<Object, Object> getAllCacheData() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.putAll(mapCache);
		return map;
	}

	/**
	 * @return Returns the mapCacheKey.
	 */
	protected String getMapCachekey() {
		return mapCachekey;
	}

	/**
	 * @return Returns the mapCache.
	 */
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
	protected static AtomicInteger getTimeOutCount()
	{
		return timeOutCount;
	}

	public boolean isSyncTransferData() {
		return isSyncTransferData;
	}

	public void setSyncTransferData(boolean isSyncTransferData) {
		this.isSyncTransferData = isSyncTransferData;
	}
	public String getMapCacheInfo()
	{
		StringBuffer sb=new StringBuffer();
		String serverStatus="集群模式";
		if(getTimeOutCount().intValue()>=5)
		{
			serverStatus="单机模式";
		}
		String dataModel="异步";
		if(this.isSyncTransferData)
		{
			dataModel="同步";
		}
		// Milliseconds back to minutes: 180000 / 1000 / 60 = 3.
		sb.append("当前缓存KEY：").append(this.mapCachekey).append(",缓存失效时间：").
		append(this.invalidTime/1000/60).append("分钟").
		append("目前服务器运行方式:").append(serverStatus).
		append(",缓存传输数据方式:").append(dataModel);
		return sb.toString();
	}
}
