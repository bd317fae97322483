/*
 * Gives servlet code a session-like attribute store whose id travels in a "MapCacheSessionID"
 * cookie and whose data lives in a MapCache. The constructor reuses a cookie id only when MapCache
 * already holds it; otherwise it mints a random UUID and adds a new cookie to the response. It
 * then loads the MapCache for that id, and the attribute methods delegate to it.
 */
package com.lorneno.mapcache.session;

import com.lorneno.mapcache.MapCache;

import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MapCacheSession {

	private MapCache mapCache;
	private String sessionIdString;

	private MapCacheSession(HttpServletRequest request,
			HttpServletResponse response) {
		if (!checkMapCacheSessionId(request)) {
			createMapCacheSessionId(request, response);
		}
		this.mapCache = MapCache.getMapCache(sessionIdString);
		if (this.mapCache == null) {
			// 缓存已过期，同一ID下重新创建
			this.mapCache = MapCache.getMapCache(sessionIdString);
		}
	}

	/**
	 * Takes the first matching cookie whose value MapCache contains and records it in
	 * sessionIdString; with no cookies or no match it returns false, leaving the id for
	 * createMapCacheSessionId to set.
	 */
	private boolean checkMapCacheSessionId(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// 只用服务端发出、缓存中存在的ID
				if (cookie != null
						&& "MapCacheSessionID".equals(cookie
								.getName())
						&& MapCache.containsMapCache(cookie.getValue())) {
					this.sessionIdString = cookie.getValue();
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public static MapCacheSession getMapCacheSession(
			HttpServletRequest request, HttpServletResponse response) {
		return new MapCacheSession(request, response);
	}

	private void createMapCacheSessionId(HttpServletRequest request,
			HttpServletResponse response) {
		UUID uuid = UUID.randomUUID();
		this.sessionIdString = uuid.toString();
		Cookie cookie = new Cookie("MapCacheSessionID",
				sessionIdString);
		// A negative max age keeps the cookie out of persistent storage, so the browser drops it
		// on exit; path "/" sends it with every request to the host.
		cookie.setMaxAge(-1);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
	public Object getAttribute(String key)
	{
		return this.mapCache.get(key);
	}
	public Set<Object> getAttributeNames()
	{
		// Names are the keys of the backing cache's data map, typed Object rather than String.
		return this.mapCache.getCacheData().keySet();
	}
	public String getId()
	{
		return this.sessionIdString;
	}
	public void removeAttribute(String key){
		this.mapCache.remove(key);
	}
	public void setAttribute(String key, Object value)
	{
		this.mapCache.put(key, value);
	}
}
