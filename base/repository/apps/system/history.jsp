<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - history</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Completed work; History shows the events of the row's process instance --%>
<h:form id="history">
  <h:dataTable id="acts" value="#{historyListBacker.data}" var="act">
    <h:column><f:facet name="header"><h:outputText value="Activity"/></f:facet><h:outputText value="#{act.activityName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Process"/></f:facet><h:outputText value="#{act.process}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Ended"/></f:facet><h:outputText value="#{act.ended}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="State"/></f:facet><h:outputText value="#{act.state}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Session"/></f:facet><h:outputText value="#{act.session}"/></h:column>
    <h:column>
      <h:commandLink id="history" value="History">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="history"/>
      </h:commandLink>
    </h:column>
  </h:dataTable>
</h:form>
<h:panelGroup rendered="#{contextBacker.histHistVisible}">
<%@ include file="/WEB-INF/jspf/history.jspf" %>
</h:panelGroup>
</body>
</html>
</f:view>
