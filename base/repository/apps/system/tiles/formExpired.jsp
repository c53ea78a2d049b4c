<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="The time of this activity has expired."/>
