<%@ include file="/WEB-INF/jspf/head.jspf" %>
<h:outputText value="Active: reserve a row before executing it; delegate, suspend, unsuspend or abort it; Timers changes the timers of its process; Attachments lists and uploads its attachments."/>
