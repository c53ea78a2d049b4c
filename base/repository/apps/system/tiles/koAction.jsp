<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="The action could not be done: the activity is no longer in the list."/>
