<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.data.JexData, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	JexData result = util.createResultDomain();
	result.put("GREETING", application.getAttribute("bcs_0001"));
	util.setResult(result);
%>
