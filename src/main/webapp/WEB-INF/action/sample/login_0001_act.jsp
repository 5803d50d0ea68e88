<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.data.JexData, jex.web.JexContextWeb, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	String userId = (String) util.getInputDomain().get("USER_ID");
	JexContextWeb.getContext().setUserId(userId);
	JexData result = util.createResultDomain();
	result.put("GREETING", "Welcome " + userId);
	util.setResult(result);
%>
