<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="A mandatory attachment is missing: #{contextBacker.mandatoryAttachments}"/>
