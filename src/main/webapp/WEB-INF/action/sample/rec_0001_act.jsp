<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, jex.data.JexData, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	List<?> rows = (List<?>) util.getInputDomain().get("ROWS");
	String codes = "";
	int qty = 0;
	for (int i = 0; rows != null && i < rows.size(); i++)
	{
		JexData row = (JexData) rows.get(i);
		codes += row.get("CODE");
		qty += Integer.parseInt(String.valueOf(row.get("QTY")));
	}
	JexData result = util.createResultDomain();
	result.put("SUM", codes + "=" + qty);
	util.setResult(result);
%>
