<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jex.data.JexData, jex.data.loader.JexDataCreator, jex.web.JexContextWeb, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	JexData imo = JexDataCreator.createIMOData("imo_0001", false);
	imo.put("NAME", util.getInputDomain().get("NAME"));
	JexData answer;
	try
	{
		answer = JexContextWeb.getContext().getResourceManager().getConnection("sampleIMO").execute(imo);
	}
	catch (Throwable t)
	{
		throw new ServletException(t);
	}
	JexData result = util.createResultDomain();
	result.put("GREETING", answer.get("ANSWER"));
	util.setResult(result);
%>
