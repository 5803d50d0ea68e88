<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><link rel="stylesheet" href="css/hello.css"/></head>
<body><h1>Hello from the sample plugin</h1></body></html>
