<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><body><h1>Error</h1>
<p>ERROR=<%= request.getAttribute("ERROR") %></p>
<p>CODE=<%= request.getAttribute("CODE") %></p>
<p>MESSAGE=<%= request.getAttribute("MESSAGE") %></p>
</body></html>
