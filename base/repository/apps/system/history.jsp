<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - history</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Completed work; History shows the events of the row's process instance --%>
<h:form id="history">
  <h:dataTable id="acts" value="#{historyListBacker.data}" var="act" rows="10">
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
      <h:outputText value=" "/>
      <h:commandLink id="detail" value="Detail" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="detail"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="values" value="Values" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="values"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="attachments" value="Attachments" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="attachments"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="delete" value="Delete" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="delete"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="help" value="Help" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="help"/>
      </h:commandLink>
    </h:column>
  </h:dataTable>
<%@ include file="/WEB-INF/jspf/scroller.jspf" %>
  <h:commandLink id="refresh" value="Refresh"><f:param name="jscook_action" value="refresh"/></h:commandLink>
</h:form>
<h:panelGroup rendered="#{contextBacker.histHistVisible}">
<%@ include file="/WEB-INF/jspf/history.jspf" %>
</h:panelGroup>
</body>
</html>
</f:view>
