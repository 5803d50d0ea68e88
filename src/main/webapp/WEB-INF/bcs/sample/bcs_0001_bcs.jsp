<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" import="jex.web.util.WebCommonUtil" %><%
	application.setAttribute("bcs_0001", "Processed " + WebCommonUtil.getInstace(request, response).getInputDomain().get("NAME")
			+ " on " + Thread.currentThread().getName());
%>
