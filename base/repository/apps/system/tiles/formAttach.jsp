<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The attachments of the activity; Upload (formAttach:attachments_N:upload) opens the upload of
     attachment N, Execute goes back to executing the activity when a mandatory one was missing --%>
<h:outputText value="A mandatory attachment is missing: #{contextBacker.mandatoryAttachments}" rendered="#{contextBacker.mandatoryAttachments != null}"/>
<h:form id="formAttach">
  <t:dataTable id="attachments" value="#{contextBacker.activityBacker.attachment}" var="att" rowIndexVar="i">
    <h:column><h:outputText value="#{att.name}"/></h:column>
    <h:column><h:outputText value="#{att.description}"/></h:column>
    <h:column><h:outputText value="#{att.file} #{att.type} #{att.size} #{att.user} #{att.modified} #{att.comment}" rendered="#{att.file != null}"/></h:column>
    <h:column>
      <h:outputText escape="false" value="<input type='submit' name='formAttach:attachments_#{i}:upload' value='Upload'/>" rendered="#{!att.readOnly && contextBacker.activityActive}"/>
    </h:column>
  </t:dataTable>
  <h:commandButton id="execute" value="Execute" rendered="#{contextBacker.autoExecute != null}"/>
</h:form>
