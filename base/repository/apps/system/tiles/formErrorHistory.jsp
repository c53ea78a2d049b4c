<%@ include file="/tiles/formError.jsp" %>
<%@ include file="/WEB-INF/jspf/history.jspf" %>
