<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="History: the events, values, attachments and details of completed work; Delete removes an ended process instance."/>
