/*
 * ACTION selects readCache's branch; the key marks each inner map's own MapCache entry.
 */
package com.lorneno.mapcache.constant;

public class MapCacheConstant {

	public static enum ACTION {
		NEWINSTANCE, UPDATEINSTANCE, PUTREALCACHE, REMOVEREALCACHE, CLEARREALCACHE, REMOVEMAPCACHE
	}

	public static final String MAPCACHEINSTANSEKEY = "MapCacheInstanseKey";

}
