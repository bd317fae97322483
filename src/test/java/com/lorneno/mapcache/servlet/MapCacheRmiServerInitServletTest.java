/*
 * Drives the init servlet with a mocked configuration. It checks that init starts the local RMI
 * endpoint and asks the peer for data, and that destroy releases the endpoint unless
 * shutdown-on-unload is "false". It also checks that HTTP GET and POST are refused.
 */
package com.lorneno.mapcache.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lorneno.mapcache.ReadMapCache;
import com.lorneno.mapcache.TestPeer;

import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class MapCacheRmiServerInitServletTest {

	/**
	 * 10112 is the local port in the shipped settings, so this is where init binds the node.
	 */
	private static final String ADDRESS = "rmi://localhost:10112/ReadMapCache";

	private static MapCacheRmiServerInitServlet start(String shutdownOnUnload) throws Exception {
		ServletConfig cfg = mock(ServletConfig.class);
		when(cfg.getServletContext()).thenReturn(mock(ServletContext.class));
		// A null parameter is the default case, in which destroy releases the endpoint.
		when(cfg.getInitParameter("shutdown-on-unload")).thenReturn(shutdownOnUnload);
		MapCacheRmiServerInitServlet servlet = new MapCacheRmiServerInitServlet();
		servlet.init(cfg);
		return servlet;
	}

	@Test
	public void initStartsTheNodeAndDestroyReleasesIt() throws Exception {
		TestPeer peer = TestPeer.bind();
		MapCacheRmiServerInitServlet servlet = start(null);
		// A starting node sends the string "call server" to the peer.
		assertEquals("call server", TestPeer.read(peer.take()));
		assertTrue(Naming.lookup(ADDRESS) instanceof ReadMapCache);
		servlet.destroy();
		try {
			// Registry and object are unexported, so the lookup fails with a RemoteException.
			Naming.lookup(ADDRESS);
			fail("destroy 后仍然可以访问");
		} catch (RemoteException e) {
		}

		// 重新部署时再次启动；shutdown-on-unload 为 false 时 destroy 不解绑
		start("false").destroy();
		// The second start could reuse the port, and with the flag off the endpoint stays
		// reachable after destroy.
		assertTrue(Naming.lookup(ADDRESS) instanceof ReadMapCache);
	}

	@Test
	public void getAndPostAnswer403() throws Exception {
		MapCacheRmiServerInitServlet servlet = new MapCacheRmiServerInitServlet();
		HttpServletResponse resp = mock(HttpServletResponse.class);
		servlet.doGet(null, resp);
		servlet.doPost(null, resp);
		verify(resp, times(2)).sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
