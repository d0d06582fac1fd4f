<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<% boolean loginFailed = false; %>
<%@ include file="/WEB-INF/jspf/login-form.jspf" %>
