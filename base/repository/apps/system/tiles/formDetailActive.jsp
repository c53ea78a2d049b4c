<%@ include file="/tiles/formDetail.jsp" %>
<h:panelGrid columns="2">
  <h:outputText value="Started by"/><h:outputText value="#{contextBacker.activityBacker.startedBy}"/>
  <h:outputText value="Received"/><h:outputText value="#{contextBacker.activityBacker.received}"/>
  <h:outputText value="Due"/><h:outputText value="#{contextBacker.activityBacker.due}"/>
  <h:outputText value="Reserved"/><h:outputText value="#{contextBacker.activityBacker.reserved}"/>
  <h:outputText value="Suspended"/><h:outputText value="#{contextBacker.activityBacker.suspended} #{contextBacker.activityBacker.suspension.unsuspendString}"/>
  <h:outputText value="Delegated by"/><h:outputText value="#{contextBacker.activityBacker.delegatedBy}"/>
</h:panelGrid>
