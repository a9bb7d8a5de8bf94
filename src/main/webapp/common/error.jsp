<%@ page contentType="text/html; charset=UTF-8" %>
<%
	Throwable error = (Throwable) request.getAttribute("javax.servlet.error.exception");
%>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p><%= error == null ? "unknown error" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(error.getMessage())) %></p>
</body>
</html>
