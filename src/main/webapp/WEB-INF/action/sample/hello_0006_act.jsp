<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.io.File, jex.web.data.JexDataDownloadFile, jex.web.util.WebCommonUtil" %><%
	File file = new File(application.getRealPath("/WEB-INF/download/hello.txt"));
	WebCommonUtil.getInstace(request, response).setResult(new JexDataDownloadFile("hello.txt", file, false));
%>
