<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The details of the chosen activity and the activities of its process --%>
<h:panelGrid columns="2">
  <h:outputText value="Process"/><h:outputText value="#{contextBacker.processName} #{contextBacker.processVersion}: #{contextBacker.processDescription}"/>
  <h:outputText value="Activity"/><h:outputText value="#{contextBacker.activityBacker.activityName}: #{contextBacker.activityBacker.description}"/>
  <h:outputText value="Session"/><h:outputText value="#{contextBacker.activityBacker.sessid}"/>
  <h:outputText value="Permissions"/><h:outputText value="#{contextBacker.activityBacker.permissions}"/>
</h:panelGrid>
<h:dataTable id="acts" value="#{contextBacker.processActivities}" var="pa">
  <h:column><h:outputText value="#{pa.activityName}"/></h:column>
  <h:column><h:outputText value="#{pa.state}"/></h:column>
</h:dataTable>
