<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.web.exception.JexWebBIZException" %><%
	if (true) throw new JexWebBIZException("SAMPLE0001", "Sample business error");
%>
