<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Suspension, until unsuspended manually or until a date at least 10 s ahead --%>
<h:form id="formSuspend">
  <h:panelGrid columns="2">
    <h:outputLabel for="manually" value="Unsuspend manually"/>
    <h:selectBooleanCheckbox id="manually" value="#{contextBacker.unsuspendManually}"/>
    <h:outputLabel for="date" value="Unsuspend at (yyyy-MM-dd HH:mm:ss GMT)"/>
    <h:inputText id="date" value="#{contextBacker.unsuspendDate}"><f:convertDateTime pattern="yyyy-MM-dd HH:mm:ss"/></h:inputText>
    <h:outputLabel for="comment" value="Comment"/>
    <h:inputText id="comment" value="#{contextBacker.confirmComment}"/>
  </h:panelGrid>
  <h:outputText value="The date must be at least 10 s ahead." rendered="#{contextBacker.badUnsuspend}"/>
  <h:commandButton id="ok" value="OK"/>
</h:form>
