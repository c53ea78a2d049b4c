<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The help of the chosen activity (its own help.jsp or the default one) or of the list --%>
<jsp:include page="/${sessionScope.contextBacker.helpForm}"/>
