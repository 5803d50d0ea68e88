<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.resource.cci.imo.web.IMOWebUtil" %><%
	IMOWebUtil imo = IMOWebUtil.getInstance();
	imo.getOutputData().put("ANSWER", "IMO answers " + imo.getInputData().get("NAME"));
%>
