<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - work</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Active work: a link posts the row (actvitySelection:activity) and the action (jscook_action) --%>
<h:form id="work">
  <h:dataTable id="acts" value="#{actListBacker.data}" var="act">
    <h:column><f:facet name="header"><h:outputText value="Activity"/></f:facet><h:outputText value="#{act.activityName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Process"/></f:facet><h:outputText value="#{act.process}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Started by"/></f:facet><h:outputText value="#{act.startedBy}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Received"/></f:facet><h:outputText value="#{act.received}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Due"/></f:facet><h:outputText value="#{act.due}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Reserved"/></f:facet><h:outputText value="#{act.reserved}"/></h:column>
    <h:column>
      <h:commandLink id="reserve" value="Reserve">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="reserve"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="unreserve" value="Unreserve">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="unreserve"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="execute" value="Execute" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="execute"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="history" value="History">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="history"/>
      </h:commandLink>
    </h:column>
  </h:dataTable>
</h:form>
<h:panelGroup rendered="#{contextBacker.actHistVisible}">
<%@ include file="/WEB-INF/jspf/history.jspf" %>
</h:panelGroup>
</body>
</html>
</f:view>
