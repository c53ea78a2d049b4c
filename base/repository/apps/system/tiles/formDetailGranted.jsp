<%@ include file="/tiles/formDetail.jsp" %>
<h:panelGrid columns="2">
  <h:outputText value="Delegated"/><h:outputText value="#{contextBacker.activityBacker.delegation.by} #{contextBacker.activityBacker.delegation.to} #{contextBacker.activityBacker.delegation.expiresString}"/>
  <h:outputText value="Active instances"/><h:outputText value="#{contextBacker.activeSessCount}"/>
  <h:outputText value="Ended instances"/><h:outputText value="#{contextBacker.finishedSessCount}"/>
</h:panelGrid>
