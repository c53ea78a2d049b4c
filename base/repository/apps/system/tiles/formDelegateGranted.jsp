<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Permanent delegation, until undelegated manually or until a date at least 10 s ahead --%>
<h:form id="formDelegateGranted">
  <%@ include file="/WEB-INF/jspf/delegate.jspf" %>
  <h:panelGrid columns="2">
    <h:outputLabel for="manually" value="Undelegate manually"/>
    <h:selectBooleanCheckbox id="manually" value="#{contextBacker.undelegateManually}"/>
    <h:outputLabel for="date" value="Undelegate at (yyyy-MM-dd HH:mm:ss GMT)"/>
    <h:inputText id="date" value="#{contextBacker.undelegateDate}"><f:convertDateTime pattern="yyyy-MM-dd HH:mm:ss"/></h:inputText>
    <h:outputLabel for="process" value="All activities of the process"/>
    <h:selectBooleanCheckbox id="process" value="#{contextBacker.delegateProcess}"/>
  </h:panelGrid>
  <h:outputText value="The date must be at least 10 s ahead." rendered="#{contextBacker.badUndelegate}"/>
  <h:commandButton id="ok" value="OK"/>
</h:form>
