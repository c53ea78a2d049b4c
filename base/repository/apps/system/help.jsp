<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - help</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- The view of the help outcomes of the header's help form: the general help or the help page
     that the context names for its list or activity --%>
<f:subview id="help">
<jsp:include page="/${param['helpForm:whichhelp'] == 'general' ? 'help/help.jsp' : sessionScope.contextBacker.helpForm}"/>
</f:subview>
</body>
</html>
</f:view>
