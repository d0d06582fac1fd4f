<%
  // The JSON API's tester page (BaseJsonServlet.doGet): the batch to send, the debug switch and the reply.
  def esc = { org.apache.commons.lang.StringEscapeUtils.escapeHtml( it == null ? '' : it.toString() ) }
  def debug = request.getAttribute( 'debug' ) == 'true'
%><!DOCTYPE html>
<html>
<head>
  <meta charset="utf-8">
  <title>JSON API Tester</title>
  <link rel="stylesheet" href="${request.contextPath}/css/styles.css">
</head>
<body>
  <h1>JSON API Tester</h1>
  <form method="post" action="${request.contextPath}/services/json/v1">
    <input type="hidden" name="testing" value="true">
    <p><textarea name="json" rows="20" cols="100">${esc( request.getAttribute( 'json' ) )}</textarea></p>
    <p><label><input type="checkbox" name="debug" value="true"${debug ? ' checked' : ''}> debug</label>
       <input type="submit" value="Send"></p>
  </form>
  <h2>Response</h2>
  <pre>${esc( request.getAttribute( 'json_response' ) )}</pre>
</body>
</html>
