/*
 * Checks that the sweep job removes only caches past their limit and does not reset the use time
 * of the others. timedOut (61 s over 60 s) is removed, while never (limit 0) and used (50 s) stay.
 */
package com.lorneno.mapcache.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorneno.mapcache.MapCache;
import com.lorneno.mapcache.MapCacheTest;

import org.junit.Test;

public class MapCacheAutoCheckValidTimeJobTest {

	@Test
	public void sweepRemovesTimedOutCachesOnly() throws Exception {
		MapCache timedOut = MapCache.getMapCache("timedOut", 1);
		MapCache never = MapCache.getMapCache("never");
		MapCache used = MapCache.getMapCache("used", 1);
		MapCacheTest.idle(timedOut, 61 * 1000);
		MapCacheTest.idle(never, 61 * 1000);
		MapCacheTest.idle(used, 50 * 1000);

		MapCacheAutoCheckValidTimeJob.removeTimeOutMapCache();
		assertFalse(timedOut.put("a", 1));
		assertTrue(never.put("a", 1));
		// 检查不刷新使用时间
		MapCacheTest.idle(used, 20 * 1000);
		// used has now been idle for 70 s in total, over 60 s, so the lookup expires it; the sweep
		// had not reset currTime.
		assertNull(MapCache.getMapCache("used"));
	}
}
