<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="Choose a list in the process tree."/>
