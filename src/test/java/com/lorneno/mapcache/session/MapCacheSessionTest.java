/*
 * Checks the cookie-based session stored in MapCache. A request without the MapCacheSessionID
 * cookie gets a new id in a cookie with path "/", and attributes go into the cache named by that
 * id. A later request carrying the cookie reaches the same data without a new cookie. An id with
 * no cache behind it is replaced, while a timed-out id keeps working with an empty cache.
 */
package com.lorneno.mapcache.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.lorneno.mapcache.MapCache;
import com.lorneno.mapcache.MapCacheTest;

import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class MapCacheSessionTest {

	private static HttpServletRequest request(String sessionId) {
		// Without an id, getCookies is not stubbed, so the mock returns null.
		HttpServletRequest request = mock(HttpServletRequest.class);
		if (sessionId != null) {
			when(request.getCookies()).thenReturn(
					new Cookie[] { new Cookie("MapCacheSessionID", sessionId) });
		}
		return request;
	}

	@Test
	public void newCookieThenTheSameCacheOnTheNextRequest() {
		HttpServletResponse response = mock(HttpServletResponse.class);
		MapCacheSession session = MapCacheSession.getMapCacheSession(request(null), response);
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(response).addCookie(cookie.capture());
		assertEquals("MapCacheSessionID", cookie.getValue().getName());
		assertEquals(session.getId(), cookie.getValue().getValue());
		assertEquals("/", cookie.getValue().getPath());
		session.setAttribute("user", "alice");
		session.setAttribute("gone", 1);
		session.removeAttribute("gone");
		assertEquals("alice", MapCache.getMapCache(session.getId()).get("user"));

		HttpServletResponse next = mock(HttpServletResponse.class);
		MapCacheSession again = MapCacheSession.getMapCacheSession(request(session.getId()), next);
		// A known id needs no new cookie, so the response is left untouched.
		verifyNoInteractions(next);
		assertEquals(session.getId(), again.getId());
		assertEquals("alice", again.getAttribute("user"));
		// The removed attribute no longer appears; only user is left.
		assertEquals(Collections.singleton("user"), again.getAttributeNames());
	}

	@Test
	public void anIdTheServerDidNotIssueIsReplaced() {
		HttpServletResponse response = mock(HttpServletResponse.class);
		MapCacheSession session = MapCacheSession.getMapCacheSession(request("chosen"), response);
		verify(response).addCookie(any(Cookie.class));
		assertNotEquals("chosen", session.getId());
		// containsMapCache does not create a cache, so this shows none was made for the rejected
		// id.
		assertFalse(MapCache.containsMapCache("chosen"));
	}

	@Test
	public void timedOutSessionGoesOnWithAFreshCache() throws Exception {
		MapCache old = MapCache.getMapCache("expired", 1);
		old.put("old", 1);
		// 61 s idle against 1 minute expires the cache before the session looks it up.
		MapCacheTest.idle(old, 61 * 1000);
		MapCacheSession session = MapCacheSession.getMapCacheSession(
				request("expired"), mock(HttpServletResponse.class));
		assertNull(session.getAttribute("old"));
		session.setAttribute("new", 2);
		assertEquals(2, MapCacheSession.getMapCacheSession(request("expired"),
				mock(HttpServletResponse.class)).getAttribute("new"));
	}
}
