<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.data.JexData, jex.web.JexContextWeb, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	JexContextWeb.getContext().setUserId(null);
	JexData result = util.createResultDomain();
	result.put("GREETING", "Goodbye");
	util.setResult(result);
%>
