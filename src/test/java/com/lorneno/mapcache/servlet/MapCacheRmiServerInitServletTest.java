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
import java.rmi.NotBoundException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class MapCacheRmiServerInitServletTest {

	private static final String ADDRESS = "rmi://localhost:10112/ReadMapCache";

	private static MapCacheRmiServerInitServlet start(String shutdownOnUnload) throws Exception {
		ServletConfig cfg = mock(ServletConfig.class);
		when(cfg.getServletContext()).thenReturn(mock(ServletContext.class));
		when(cfg.getInitParameter("shutdown-on-unload")).thenReturn(shutdownOnUnload);
		MapCacheRmiServerInitServlet servlet = new MapCacheRmiServerInitServlet();
		servlet.init(cfg);
		return servlet;
	}

	@Test
	public void initStartsTheNodeAndDestroyUnbindsIt() throws Exception {
		TestPeer peer = TestPeer.bind();
		MapCacheRmiServerInitServlet kept = start("false");
		assertEquals("call server", TestPeer.read(peer.take()));
		assertTrue(Naming.lookup(ADDRESS) instanceof ReadMapCache);
		kept.destroy();
		Naming.lookup(ADDRESS);

		// 一个JVM中注册表只能创建一次：这次init启动失败，destroy仍然解绑
		start(null).destroy();
		try {
			Naming.lookup(ADDRESS);
			fail("destroy 后仍然绑定");
		} catch (NotBoundException e) {
		}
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
