<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.io.File, jex.data.JexData, jex.web.util.WebCommonUtil" %><%
	WebCommonUtil util = WebCommonUtil.getInstace(request, response);
	StringBuilder files = new StringBuilder();
	for (File file = util.getFile(request, util.getInputDomain().get("PHOTO")); file != null; file = util.getNextFile(file))
	{
		files.append(files.length() > 0 ? ", " : "").append(util.getFileName(file)).append(" (").append(file.length()).append(")");
	}
	JexData result = util.createResultDomain();
	result.put("FILES", files.toString());
	util.setResult(result);
%>
