<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - activity</title></head>
<body>
<h1>Zenvizo work console</h1>
<h:form id="back"><h:commandLink id="list" action="selectWork" value="Work list"/></h:form>
<h2><h:outputText value="#{contextBacker.processName}: #{contextBacker.activityBacker.activityName}" rendered="#{contextBacker.activityBacker != null}"/></h2>
<%-- The form the context chooses for the activity: its own form <base>/apps/<process>/bpm-work/<activity>/execute.jsp
     (copied under work/), the default execute form or the error and expiry forms under tiles/ --%>
<f:subview id="activity">
<jsp:include page="${sessionScope.contextBacker.form}"/>
</f:subview>
</body>
</html>
</f:view>
