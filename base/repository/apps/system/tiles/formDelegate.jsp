<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Delegation: a role or user link posts userName (its tree path), OK delegates to it --%>
<h:form id="formDelegate">
  <%@ include file="/WEB-INF/jspf/delegate.jspf" %>
  <h:commandButton id="ok" value="OK"/>
</h:form>
