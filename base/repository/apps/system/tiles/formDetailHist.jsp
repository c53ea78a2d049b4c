<%@ include file="/tiles/formDetail.jsp" %>
<h:panelGrid columns="2">
  <h:outputText value="Started"/><h:outputText value="#{contextBacker.activityBacker.started}"/>
  <h:outputText value="Ended"/><h:outputText value="#{contextBacker.activityBacker.ended}"/>
  <h:outputText value="Duration"/><h:outputText value="#{contextBacker.activityBacker.duration}"/>
  <h:outputText value="State"/><h:outputText value="#{contextBacker.activityBacker.state}"/>
</h:panelGrid>
