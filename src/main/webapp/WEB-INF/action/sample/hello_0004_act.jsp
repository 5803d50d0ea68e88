<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.web.data.JexDataURLForward, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil.getInstace(request, response).setResult(new JexDataURLForward("/WEB-INF/view/sample/forwarded.jsp"));
%>
