<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - start</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- Activities that start a process: Start runs the execute action of the start list --%>
<h:form id="start">
  <h:dataTable id="acts" value="#{startListBacker.data}" var="act" rows="10">
    <h:column><f:facet name="header"><h:outputText value="Activity"/></f:facet><h:outputText value="#{act.activityName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Process"/></f:facet><h:outputText value="#{act.process}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Description"/></f:facet><h:outputText value="#{act.shortProcessDescription}"/></h:column>
    <h:column>
      <h:commandLink id="execute" value="Start" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="execute"/>
      </h:commandLink>
      <h:outputText value=" "/>
      <h:commandLink id="detail" value="Detail" action="execute">
        <f:param name="actvitySelection:activity" value="#{act.id}"/>
        <f:param name="jscook_action" value="detail"/>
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
