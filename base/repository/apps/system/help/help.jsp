<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="The console lists the work of your roles: Start lists the activities you may start, Active the work to do (reserve a row, then execute it), History the completed work, Granted the activities granted to you. Choose a list in the process tree, then an action on a row."/>
