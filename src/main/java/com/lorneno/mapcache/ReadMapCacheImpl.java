/*
 * Receives serialized cache updates over RMI and applies them to the static MapCache registry.
 * readCache deserializes the bytes through a class filter, then acts on the payload type. A
 * MapCache object carries an ACTION that edits one named inner map. A String reloads data and
 * resets the timeout counter. A Map is merged in whole.
 */
package com.lorneno.mapcache;

import static com.lorneno.mapcache.constant.MapCacheConstant.MAPCACHEINSTANSEKEY;

import com.lorneno.mapcache.constant.MapCacheConstant.ACTION;
import com.lorneno.mapcache.util.MapCacheUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReadMapCacheImpl extends UnicastRemoteObject implements ReadMapCache {

	private static final long serialVersionUID = 6724126946282448367L;

	protected ReadMapCacheImpl() throws RemoteException {
		super();
	}

	@Override
	public void readCache(byte[] b) throws IOException, ClassNotFoundException {
		// Anonymous subclass, so every class in the stream, nested field types included, must pass
		// the allow check when its descriptor is resolved.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
				b)) {
			// 只反序列化 serialAllowPackages 中允许的类
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				Class<?> c = super.resolveClass(desc);
				Class<?> type = c;
				// Array dimensions are stripped so the element type is checked: String[][] is
				// tested as java.lang.String, while a primitive element such as int[] passes
				// without a check.
				while (type.isArray()) {
					type = type.getComponentType();
				}
				if (!type.isPrimitive()
						&& !MapCacheUtil.INSTANCE.isSerialAllowed(type.getName())) {
					throw new InvalidClassException(desc.getName(), "不允许反序列化的类");
				}
				return c;
			}
		};
		Object o = ois.readObject();
		if (o instanceof MapCache) {
			MapCache m = (MapCache) o;
			ACTION action = m.getAction();
			switch (action) {
			case NEWINSTANCE:
				// Each inner map is synchronized and keeps the MapCache object itself under
				// MAPCACHEINSTANSEKEY, beside its real cache entries.
				Map<Object, Object> map = Collections.synchronizedMap(new HashMap<Object, Object>());
				map.put(MAPCACHEINSTANSEKEY, m);
				MapCache.getMapCache().put(m.getMapCachekey(), map);
				break;
			case UPDATEINSTANCE:
				MapCache.getMapCache().get(m.getMapCachekey())
						.put(MAPCACHEINSTANSEKEY, m);
				break;
			case PUTREALCACHE:
				MapCache.getMapCache().get(m.getMapCachekey())
						.put(m.getRealCacheKey(), m.getRealCacheValue());
				break;
			case REMOVEREALCACHE:
				MapCache.getMapCache().get(m.getMapCachekey())
						.remove(m.getRealCacheKey());
				break;
			case CLEARREALCACHE:
				// Clearing also removes the stored instance entry, so it is put back right after.
				MapCache.getMapCache().get(m.getMapCachekey()).clear();
				MapCache.getMapCache().get(m.getMapCachekey())
						.put(MAPCACHEINSTANSEKEY, m);
				break;
			case REMOVEMAPCACHE:
				MapCache.getMapCache().remove(m.getMapCachekey());
				break;
			}
		} else if (o instanceof String) {
			MapCacheUtil.INSTANCE.loadMapCache(MapCache.getAllCacheData());
			MapCache.getTimeOutCount().set(0);
			MapCacheUtil.INSTANCE.getLog().info(
					"客户端重连成功,重置服务端MapCache缓存单机flag标示:"
							+ MapCache.getTimeOutCount().intValue()
							+ "并自动切换为双机方式");
		} else if (o instanceof Map<?, ?>) {
			MapCache.getMapCache().putAll((Map<String, Map<Object, Object>>) o);
		}
	}

}
