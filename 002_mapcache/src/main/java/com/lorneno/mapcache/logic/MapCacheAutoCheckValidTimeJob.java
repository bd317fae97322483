package com.lorneno.mapcache.logic;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class MapCacheAutoCheckValidTimeJob {

	private MapCacheAutoCheckValidTimeJob() {

	}

	private static final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(7);
	private static boolean isStart = false;

	public static final void startJob() {
		if (!isStart) {
			isStart = true;
		}
	}
}
