<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="No activity is chosen: choose one in the start list."/>
