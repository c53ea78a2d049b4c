<%@ include file="/tiles/formExpired.jsp" %>
<%@ include file="/WEB-INF/jspf/history.jspf" %>
