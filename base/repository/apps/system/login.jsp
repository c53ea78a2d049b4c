<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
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
  <h:commandButton id="ok" value="Log in" action="#{contextBacker.getResult}"/>
</h:form>
</body>
</html>
</f:view>
