<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The target of the login form: a user still not logged in here gave a wrong login or password. --%>
<% boolean loginFailed = "POST".equals(request.getMethod()); %>
<%@ include file="/WEB-INF/jspf/login-form.jspf" %>
