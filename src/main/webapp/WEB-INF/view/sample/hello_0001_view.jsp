<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.web.util.WebCommonUtil" %>
<html><body><h1><%= WebCommonUtil.getInstace(request, response).getResultData().get("GREETING") %></h1></body></html>
