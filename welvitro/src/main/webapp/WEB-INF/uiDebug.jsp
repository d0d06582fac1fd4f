<%@ page contentType="text/html; charset=UTF-8" session="false" %><!DOCTYPE html>
<%-- Host page "uiDebug" of the web client (module com.welvitro.ccollab.CcollabWebclientDebug): the module's widgets fill the body. --%>
<html>
<head>
<meta http-equiv="X-UA-Compatible" content="IE=edge">
<title>Review server</title>
<link rel="stylesheet" href="webjars/font-awesome/4.7.0/css/font-awesome.min.css">
<script src="webjars/jquery/3.7.1/jquery.min.js"></script>
<script>
// Called by the document viewer (PagedImageDiffSideViewImpl) when its zoom changes: the file toolbar's zoom list shows the
// level, and the level is kept for the review file in localStorage under the key the toolbar reads (FileToolbarViewImpl).
function updateZoomDropDown(label) {
  var list = document.getElementById('zoomLevelOptions-list');
  for (var i = 0; list && i < list.options.length; i++)
    if (list.options[i].value == label || list.options[i].text == label)
      list.selectedIndex = i;
}
function updateZoomlevelInLocalStorage(label) {
  var review = document.getElementById('backToReviewSummaryButton'), path = document.getElementById('filePathLabel-text');
  if (window.localStorage && review && path)
    localStorage.setItem(review.innerHTML + path.innerHTML, label);
}
// Called by a text diff's copy handler (AbstractTextDiffViewImpl.addScriptFunctions) with the selection without its
// zero-width spaces: that text goes to the clipboard in place of the selection.
window.Clipboard = window.Clipboard || {};
Clipboard.copy = function(text) {
  var copy = window.event;
  if (copy && copy.clipboardData) {
    copy.clipboardData.setData('text/plain', text);
    copy.preventDefault();
  } else if (navigator.clipboard)
    navigator.clipboard.writeText(text);
};
</script>
<script src="com.welvitro.ccollab.CcollabWebclientDebug/com.welvitro.ccollab.CcollabWebclientDebug.nocache.js"></script>
</head>
<body></body>
</html>
