<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Shows the request attribute "message" (HTML written by the server) on its own page. --%>
<% Object message = request.getAttribute("message"); %>
<!DOCTYPE html>
<html>
<head>
<title>Message</title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/css/styles.css">
</head>
<body class="MessagePage">
<div class="Message"><%= message == null ? "" : message %></div>
</body>
</html>
