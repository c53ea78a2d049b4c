<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The error of the activity's execution --%>
<h:dataTable id="error" value="#{contextBacker.executionError}" var="line">
  <h:column><h:outputText value="#{line}"/></h:column>
</h:dataTable>
