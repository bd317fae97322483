/*
 * Reads the shipped mapCache.properties through the enum singleton and checks the port, peer
 * address, limit and sync setting.
 */
package com.lorneno.mapcache.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapCacheUtilTest {

	/** 本机地址为127.0.0.1：127.0.0.1:10112 为本机，localhost:10111 为对端 */
	@Test
	public void readsTheShippedSettings() {
		assertEquals("10112", MapCacheUtil.INSTANCE.getRmiPort());
		assertEquals("rmi://localhost:10111/ReadMapCache", MapCacheUtil.INSTANCE.getRmiClient());
		assertEquals("0", MapCacheUtil.INSTANCE.getInvalidTime());
		assertEquals("0", MapCacheUtil.INSTANCE.getIsSyncCache());
	}
}
