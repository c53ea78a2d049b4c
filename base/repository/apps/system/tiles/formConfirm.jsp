<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Confirms an abort or delete: the button's outcome is the action with -ok --%>
<h:form id="formConfirm">
  <h:outputText value="Confirm #{contextBacker.action} of #{contextBacker.processName}?"/>
  <h:outputLabel for="comment" value="Comment"/>
  <h:inputText id="comment" value="#{contextBacker.confirmComment}"/>
  <h:commandButton id="ok" value="OK" action="#{contextBacker.getConfirmAction}"/>
</h:form>
