<%@ page session="false" contentType="text/plain; charset=UTF-8"
	import="com.lorneno.mapcache.session.MapCacheSession"%><%
	// 示例：MapCacheSession 保存在 MapCache 中，两台服务器共享
	MapCacheSession mapCacheSession = MapCacheSession.getMapCacheSession(request, response);
	if (request.getParameter("name") != null) {
		mapCacheSession.setAttribute(request.getParameter("name"), request.getParameter("value"));
	}
	if (request.getParameter("remove") != null) {
		mapCacheSession.removeAttribute(request.getParameter("remove"));
	}
%>MapCacheSessionID=<%= mapCacheSession.getId() %>
<% for (Object name : mapCacheSession.getAttributeNames()) { %><%= name %>=<%= mapCacheSession.getAttribute((String) name) %>
<% } %>
