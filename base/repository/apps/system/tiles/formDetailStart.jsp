<%@ include file="/tiles/formDetail.jsp" %>
