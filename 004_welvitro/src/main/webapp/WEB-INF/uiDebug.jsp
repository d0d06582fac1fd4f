<%@ page contentType="text/html; charset=UTF-8" session="false" %><!DOCTYPE html>
<%-- Host page "uiDebug" of the web client (module com.welvitro.ccollab.CcollabWebclientDebug): the module's widgets fill the body. --%>
<html>
<head>
<meta http-equiv="X-UA-Compatible" content="IE=edge">
<title>Review server</title>
<link rel="stylesheet" href="webjars/font-awesome/4.7.0/css/font-awesome.min.css">
<script src="com.welvitro.ccollab.CcollabWebclientDebug/com.welvitro.ccollab.CcollabWebclientDebug.nocache.js"></script>
</head>
<body></body>
</html>
