<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The work values of the activity --%>
<h:dataTable id="data" value="#{contextBacker.workData}" var="data">
  <h:column><h:outputText value="#{data.label}"/></h:column>
  <h:column><h:outputText value="#{data.stringValue}"/></h:column>
</h:dataTable>
