<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Default execute form: the work values of the activity --%>
<h:form id="formExecute">
  <h:dataTable id="data" value="#{contextBacker.workData}" var="data">
    <h:column><h:outputText value="#{data.label}"/></h:column>
    <h:column>
      <h:inputText id="value" value="#{data.stringValue}" rendered="#{data.input}" required="#{data.required}"/>
      <h:outputText value="#{data.stringValue}" rendered="#{!data.input}"/>
    </h:column>
  </h:dataTable>
  <h:commandButton id="ok" value="Execute" action="#{contextBacker.execute}"/>
</h:form>
<h:messages/>
