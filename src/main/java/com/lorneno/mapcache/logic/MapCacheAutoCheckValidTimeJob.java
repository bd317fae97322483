/*
 * Runs a once-a-minute background sweep that deletes expired MapCache entries. startJob schedules
 * removeTimeOutMapCache on the class's shared scheduler, first after one minute and then every
 * minute; once isStart is true, further calls schedule nothing.
 */
package com.lorneno.mapcache.logic;

import com.lorneno.mapcache.MapCache;
import com.lorneno.mapcache.util.MapCacheUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MapCacheAutoCheckValidTimeJob {

	private MapCacheAutoCheckValidTimeJob() {

	}

	private static final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(7);
	private static boolean isStart = false;

	public static final void startJob() {
		if (!isStart) {
			isStart = true;
			// 过期时间以分钟计，每分钟检查一次
			scheduler.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
					removeTimeOutMapCache();
				}
			}, 1, 1, TimeUnit.MINUTES);
		}
	}

	/**
	 * 删除已过期的缓存，对端同时删除
	 */
	static void removeTimeOutMapCache() {
		try {
			for (MapCache m : MapCache.getTimeOutMapCaches()) {
				// Each expired cache removes itself; the loop stops at the first exception and
				// resumes at the next tick.
				m.removeMapCache();
			}
		} catch (Exception e) {
			// 异常会终止定时任务，此处只记录
			MapCacheUtil.INSTANCE.getLog().error("MapCache 过期检查异常:", e);
		}
	}
}
