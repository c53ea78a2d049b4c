<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<f:loadBundle basename="bpm.Messages" var="msg"/>
<html>
<head><title>Zenvizo work console</title></head>
<body>
<h1>Zenvizo work console</h1>
<h:form id="login">
  <h:outputText value="#{contextBacker.reason}" styleClass="error"/>
  <h:panelGrid columns="2">
    <h:outputLabel for="user" value="User"/>
    <h:inputText id="user" value="#{contextBacker.user}"/>
    <h:outputLabel for="password" value="Password"/>
    <h:inputSecret id="password" value="#{contextBacker.password}"/>
  </h:panelGrid>
  <%-- After the login the work list shows all active work: the path of that tree choice --%>
  <input type="hidden" name="processName" value="process/<h:outputText value="#{msg.treeActive}"/>/<h:outputText value="#{msg.treeAll}"/>"/>
  <h:commandButton id="ok" value="Log in" action="#{contextBacker.getResult}"/>
</h:form>
</body>
</html>
</f:view>
