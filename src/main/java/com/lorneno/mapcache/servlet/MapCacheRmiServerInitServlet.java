/*
 * Servlet whose lifecycle hosts the cache's RMI server. init starts the server, probes the client
 * RMI address, then starts MapCacheAutoCheckValidTimeJob, and reads shutdown-on-unload last.
 * destroy unbinds the server unless that flag is false. HTTP GET and POST are refused with 403.
 */
package com.lorneno.mapcache.servlet;

import com.lorneno.mapcache.MapCacheRmiServer;
import com.lorneno.mapcache.ReadMapCache;
import com.lorneno.mapcache.logic.MapCacheAutoCheckValidTimeJob;
import com.lorneno.mapcache.util.MapCacheUtil;

import java.io.IOException;
import java.rmi.ConnectException;
import java.rmi.Naming;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MapCacheRmiServerInitServlet extends HttpServlet {

	/**
	 * Defaults to true, so the server is shut down on destroy unless the init parameter says
	 * otherwise.
	 */
	private boolean performShutdown = true;

	private static final long serialVersionUID = -5149928406017913031L;

	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
		try {
			String address = MapCacheRmiServer.startRmiServer();
			callServer();
			MapCacheAutoCheckValidTimeJob.startJob();
			// Read only after the startup steps succeed; if any of them throws, the catch below
			// skips this and the default stays.
			String shutdownPref = cfg.getInitParameter("shutdown-on-unload");
			if (shutdownPref != null) {
				performShutdown = Boolean.valueOf(shutdownPref);
			}
			log("rmi host server ip:[" + address + "] start success!");
		} catch (Exception e) {
			log("MapCacheRmiServer.startRmiServer is error!", e);
		}
	}

	/**
	 * 调用客服端数据，合并服务端
	 */
	private void callServer() {
		ReadMapCache readMapCache = null;
		try {
			readMapCache = (ReadMapCache) Naming.lookup(MapCacheUtil.INSTANCE
					.getRmiClient());
			if (readMapCache != null) {
				MapCacheUtil.INSTANCE.loadMapCache("call server");
			}
		} catch (Exception e) {
			// A ConnectException, where nothing answers at the client address yet, is ignored
			// silently; other failures are logged.
			if (!(e instanceof ConnectException)) {
				log("MapCache 启动调客户端异常！", e);
			}
		}
	}

	public void destroy() {
		if (!performShutdown) {
			return;
		}
		try {
			MapCacheRmiServer.shutDownRmiServer();
		} catch (Exception e) {
			log("rmi server unbind error", e);
		}
		log("rmi server shut down!");
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
