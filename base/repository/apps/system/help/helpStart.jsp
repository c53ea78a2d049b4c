<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="Start: Start begins a new instance of the row's process; Detail shows the activity."/>
