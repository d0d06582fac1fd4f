<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %>
<%--
  Shown by CollabUtils.printErrorPage (request attributes "heading" and "message", the message is
  HTML written by the server) and by the container for errors web.xml sends here.
--%>
<%
    Object heading = request.getAttribute("heading");
    Object message = request.getAttribute("message");
    if (heading == null) {
        heading = "Error";
    }
    if (message == null) {
        Object containerMessage = request.getAttribute("javax.servlet.error.message");
        message = containerMessage == null ? "" : org.owasp.esapi.ESAPI.encoder().encodeForHTML(containerMessage.toString());
    }
%>
<!DOCTYPE html>
<html>
<head>
<title><%= org.owasp.esapi.ESAPI.encoder().encodeForHTML(heading.toString()) %></title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/css/styles.css">
</head>
<body>
<div class="PageTitle"><h1><%= org.owasp.esapi.ESAPI.encoder().encodeForHTML(heading.toString()) %></h1></div>
<div class="PageContent">
<div class="dialog_container dialog_red"><div class="dialog"><div class="dialog_content"><p class="Prose"><%= message %></p></div></div></div>
</div>
</body>
</html>
