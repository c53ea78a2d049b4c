<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - work</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Active work: a link posts the row (actvitySelection:activity) and the action (jscook_action);
     the action of a form opens the activity view, which shows that form --%>
<h:form id="work">
  <h:dataTable id="acts" value="#{actListBacker.data}" var="act" rows="10">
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
      <h:outputText value=" "/>
      <h:commandLink id="detail" value="Detail" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="detail"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="attachments" value="Attachments" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="attachments"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="delegate" value="Delegate" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="delegate"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="suspend" value="Suspend" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="suspend"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="unsuspend" value="Unsuspend">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="unsuspend"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="abort" value="Abort" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="abort"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="timers" value="Timers" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="timers"/>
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
<h:panelGroup rendered="#{contextBacker.actHistVisible}">
<%@ include file="/WEB-INF/jspf/history.jspf" %>
</h:panelGroup>
</body>
</html>
</f:view>
