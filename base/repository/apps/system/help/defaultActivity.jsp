<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="This activity has no help page of its own (help.jsp beside its execute.jsp)."/>
