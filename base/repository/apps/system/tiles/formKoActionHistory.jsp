<%@ include file="/tiles/koAction.jsp" %>
<%@ include file="/WEB-INF/jspf/history.jspf" %>
