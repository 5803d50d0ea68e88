<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.data.JexData, jex.data.loader.JexDataCreator, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	JexData bcs = JexDataCreator.createBCSData("bcs_0001", false);
	bcs.put("NAME", util.getInputDomain().get("NAME"));
	util.executeASyncBCS(bcs);
	JexData result = util.createResultDomain();
	result.put("GREETING", "BCS started");
	util.setResult(result);
%>
