<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - start</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Activities that start a process: Start runs the execute action of the start list --%>
<h:form id="start">
  <h:dataTable id="acts" value="#{startListBacker.data}" var="act">
    <h:column><f:facet name="header"><h:outputText value="Activity"/></f:facet><h:outputText value="#{act.activityName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Process"/></f:facet><h:outputText value="#{act.process}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Description"/></f:facet><h:outputText value="#{act.shortProcessDescription}"/></h:column>
    <h:column>
      <h:commandLink id="execute" value="Start">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="execute"/>
      </h:commandLink>
    </h:column>
  </h:dataTable>
</h:form>
</body>
</html>
</f:view>
