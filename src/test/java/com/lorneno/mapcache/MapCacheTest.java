/*
 * Exercises MapCache on one node: lookup, data operations, per-key locking under concurrency,
 * expiry and refresh, reinitialisation and the switch to stand-alone mode. Expiry is tested
 * without waiting: idle moves currTime back by reflection, so a cache looks unused for that long.
 */
package com.lorneno.mapcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorneno.mapcache.util.MapCacheUtil;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;

/**
 * 本类中没有对端：第一次变更即连接被拒5次，之后单机运行
 */
public class MapCacheTest {

	/** 让缓存闲置 ms 毫秒 */
	public static void idle(MapCache m, long ms) throws Exception {
		Field currTime = MapCache.class.getDeclaredField("currTime");
		currTime.setAccessible(true);
		// For example, 61000 ms against a 1-minute limit makes checkInvaildTime true, since 61000
		// > 60000.
		currTime.setLong(m, currTime.getLong(m) - ms);
	}

	@Test
	public void namedCacheOperations() {
		MapCache m = MapCache.getMapCache("ops");
		// The configured limit is "0" here, so lookups return the same instance and never expire
		// it.
		assertSame(m, MapCache.getMapCache("ops"));
		assertTrue(m.put("a", 1));
		m.put("b", 2);
		assertEquals(1, m.get("a"));
		m.remove("a");
		assertNull(m.get("a"));
		assertEquals(Collections.singletonMap("b", 2), m.getCacheData());
		m.clear();
		assertTrue(m.getCacheData().isEmpty());
		assertSame(m, MapCache.getMapCache("ops"));
		m.removeMapCache();
		// The old instance now finds no map: put returns false, and the next lookup builds a new
		// instance.
		assertFalse(m.put("c", 3));
		assertNull(m.get("b"));
		assertNotSame(m, MapCache.getMapCache("ops"));
	}

	@Test
	public void concurrentRequestsLoseNoCache() throws Exception {
		// 先转为单机运行，连接被拒的计数不受并发影响
		MapCache.getMapCache("concurrent");
		// Counts the caches left by other tests, so that exactly 80000 new ones (4 threads × 20000
		// distinct keys) are checked.
		int before = MapCache.getMapCache().size();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final int n = t;
			threads[t] = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 20000; i++) {
						MapCache.getMapCache(n + "-" + i).put("i", i);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(before + 4 * 20000, MapCache.getMapCache().size());
	}

	@Test
	public void syncForms() {
		MapCache m = MapCache.getMapCache("sync");
		assertTrue(m.syncPut("a", 1));
		m.syncPut("b", 2);
		assertEquals(1, m.syncGet("a"));
		m.syncRemove("a");
		assertNull(m.syncGet("a"));
		m.syncClear();
		assertNull(m.syncGet("b"));
		m.syncRemoveMapCache();
		assertFalse(m.syncPut("c", 3));
	}

	@Test
	public void passedTimeoutRemovesTheCache() throws Exception {
		MapCache m = MapCache.getMapCache("timeout", 1);
		m.put("a", 1);
		idle(m, 61 * 1000);
		assertNull(MapCache.getMapCache("timeout"));
		// The previous call removed the cache, so this call creates an empty one in which a is
		// absent.
		assertNull(MapCache.getMapCache("timeout").get("a"));
	}

	@Test
	public void zeroNeverTimesOut() throws Exception {
		MapCache m = MapCache.getMapCache("forever");
		// A year of idle time still returns the same instance, because a zero limit is never
		// checked.
		idle(m, 365L * 24 * 60 * 60 * 1000);
		assertSame(m, MapCache.getMapCache("forever"));
	}

	@Test
	public void newCacheGetsTheConfiguredTimeout() throws Exception {
		Field invalidTime = MapCacheUtil.class.getDeclaredField("invalidTime");
		invalidTime.setAccessible(true);
		// "1" gives a 60000 ms limit to caches created without an explicit one; the finally block
		// restores "0" so other tests keep caches that never expire.
		invalidTime.set(MapCacheUtil.INSTANCE, "1");
		try {
			MapCache m = MapCache.getMapCache("configured");
			idle(m, 61 * 1000);
			assertNull(MapCache.getMapCache("configured"));
		} finally {
			invalidTime.set(MapCacheUtil.INSTANCE, "0");
		}
	}

	@Test
	public void useRestartsTheClock() throws Exception {
		MapCache m = MapCache.getMapCache("used", 1);
		idle(m, 50 * 1000);
		assertSame(m, MapCache.getMapCache("used"));
		// The previous lookup reset currTime, so 100 s in total but only 50 s since the last use
		// keeps the cache alive.
		idle(m, 50 * 1000);
		assertSame(m, MapCache.getMapCache("used"));
	}

	@Test
	public void isInitStartsAfresh() {
		MapCache m = MapCache.getMapCache("init");
		m.put("a", 1);
		MapCache fresh = MapCache.getMapCache("init", true);
		assertNotSame(m, fresh);
		assertNull(fresh.get("a"));
	}

	@Test
	public void setMapCacheTimeOutOnlyWhereNoneIsSet() throws Exception {
		MapCache never = MapCache.getMapCache("setNever");
		// The limit is zero, so setMapCacheTimeOut applies 1 minute, and 61 s idle then expires
		// the cache.
		never.setMapCacheTimeOut(1);
		idle(never, 61 * 1000);
		assertNull(MapCache.getMapCache("setNever"));

		MapCache two = MapCache.getMapCache("setTwo", 2);
		// The limit is already 120000 ms, so setting 1 minute is ignored and 61 s stays under the
		// limit.
		two.setMapCacheTimeOut(1);
		idle(two, 61 * 1000);
		assertSame(two, MapCache.getMapCache("setTwo"));
	}

	@Test
	public void refusedConnectionsTurnTheNodeStandAlone() {
		MapCache m = MapCache.getMapCache("alone", 3);
		m.put("a", 1);
		m.put("b", 2);
		// The count stops at 5 because commonTranseData returns before sending once it is reached,
		// so later puts add nothing.
		assertEquals(5, MapCache.getTimeOutCount().get());
		m.setSyncTransferData(false);
		// 3 minutes comes from 180000 ms; the mode is stand-alone because the count is 5, and
		// async because of the flag just set.
		assertEquals("当前缓存KEY：alone,缓存失效时间：3分钟目前服务器运行方式:单机模式,缓存传输数据方式:异步",
				m.getMapCacheInfo());
	}
}
