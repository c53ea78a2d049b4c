<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - granted</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Activities granted to the user or the user's roles, with their permissions --%>
<h:form id="granted">
  <h:dataTable id="acts" value="#{grantedListBacker.data}" var="act" rows="10">
    <h:column><f:facet name="header"><h:outputText value="Activity"/></f:facet><h:outputText value="#{act.activityName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Process"/></f:facet><h:outputText value="#{act.process}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Version"/></f:facet><h:outputText value="#{act.processVersion}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Permissions"/></f:facet><h:outputText value="#{act.permissions}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Delegated by"/></f:facet><h:outputText value="#{act.delegatedBy}"/></h:column>
    <h:column>
      <h:commandLink id="detail" value="Detail" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="detail"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="delegate" value="Delegate" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="delegate"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="undelegate" value="Undelegate">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="undelegate"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="undelegateall" value="Undelegate all">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="undelegate-all"/>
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
      <h:commandLink id="purge" value="Purge" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="purge"/>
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
</body>
</html>
</f:view>
