<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- Upload of the chosen attachment's file (multipart, through Tomahawk's extensions filter) --%>
<h:form id="formUpload" enctype="multipart/form-data">
  <h:outputText value="#{contextBacker.attachment.name}"/>
  <t:inputFileUpload id="file" value="#{contextBacker.uploadBacker.upFile}" required="true"/>
  <h:outputLabel for="comment" value="Comment"/>
  <h:inputText id="comment" value="#{contextBacker.uploadBacker.comment}"/>
  <h:commandButton id="upload" value="Upload" action="#{contextBacker.uploadBacker.upload}"/>
</h:form>
<h:messages/>
