<%@ include file="hello_0001_act.jsp" %>
