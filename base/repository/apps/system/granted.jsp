<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - granted</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Activities granted to the user or the user's roles, with their permissions --%>
<h:dataTable id="acts" value="#{grantedListBacker.data}" var="act">
  <h:column><f:facet name="header"><h:outputText value="Activity"/></f:facet><h:outputText value="#{act.activityName}"/></h:column>
  <h:column><f:facet name="header"><h:outputText value="Process"/></f:facet><h:outputText value="#{act.process}"/></h:column>
  <h:column><f:facet name="header"><h:outputText value="Version"/></f:facet><h:outputText value="#{act.processVersion}"/></h:column>
  <h:column><f:facet name="header"><h:outputText value="Permissions"/></f:facet><h:outputText value="#{act.permissions}"/></h:column>
  <h:column><f:facet name="header"><h:outputText value="Delegated by"/></f:facet><h:outputText value="#{act.delegatedBy}"/></h:column>
</h:dataTable>
</body>
</html>
</f:view>
