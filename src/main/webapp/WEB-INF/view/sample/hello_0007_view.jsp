<%@ include file="hello_0001_view.jsp" %>
