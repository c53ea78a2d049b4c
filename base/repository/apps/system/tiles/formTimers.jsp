<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The timers of the process: a started one has an end, another a period and an until date;
     OK applies them (or starts the process with them), Default starts it with its own --%>
<h:form id="formTimers">
  <h:dataTable id="timers" value="#{contextBacker.timers}" var="timer">
    <h:column><h:outputText value="#{timer.description} (#{timer.state}) #{timer.startTime} #{timer.endTime}"/></h:column>
    <h:column>
      <h:inputText id="end" value="#{timer.end}" rendered="#{timer.startTime != null}"><f:convertDateTime pattern="yyyy-MM-dd HH:mm:ss"/></h:inputText>
      <h:panelGroup rendered="#{timer.startTime == null}">
        <h:inputText id="day" value="#{timer.forDay}" size="3"/>d
        <h:inputText id="hour" value="#{timer.forHour}" size="2"/>h
        <h:inputText id="minute" value="#{timer.forMinute}" size="2"/>m
        <h:inputText id="second" value="#{timer.forSecond}" size="2"/>s, until
        <h:inputText id="until" value="#{timer.until}"><f:convertDateTime pattern="yyyy-MM-dd HH:mm:ss"/></h:inputText>
      </h:panelGroup>
    </h:column>
  </h:dataTable>
  <h:commandButton id="ok" value="OK" action="#{contextBacker.setTimers}"/>
  <h:commandButton id="default" value="Default" action="#{contextBacker.setDefaultTimers}" rendered="#{contextBacker.activityType == 1}"/>
</h:form>
