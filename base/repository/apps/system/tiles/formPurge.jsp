<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Purge of the process version's instances that ended in the range --%>
<h:form id="formPurge">
  <h:panelGrid columns="2">
    <h:outputLabel for="start" value="Ended from (yyyy-MM-dd HH:mm:ss GMT)"/>
    <h:inputText id="start" value="#{contextBacker.purgeStartDate}"><f:convertDateTime pattern="yyyy-MM-dd HH:mm:ss"/></h:inputText>
    <h:outputLabel for="end" value="to"/>
    <h:inputText id="end" value="#{contextBacker.purgeEndDate}"><f:convertDateTime pattern="yyyy-MM-dd HH:mm:ss"/></h:inputText>
  </h:panelGrid>
  <h:outputText value="The start must be before the end." rendered="#{contextBacker.badPurge}"/>
  <h:commandButton id="ok" value="OK"/>
</h:form>
