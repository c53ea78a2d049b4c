<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="Granted: delegate or undelegate the activities granted to you, suspend or unsuspend their process, purge its ended instances."/>
