<%@ include file="/WEB-INF/jspf/head.jspf" %>
<f:view>
<html>
<head><title>Zenvizo work console - roles and users</title></head>
<body>
<%@ include file="/WEB-INF/jspf/nav.jspf" %>
<%-- The work of one role (a choice posts roleName, the tree's path), and the users of each role --%>
<h:form id="roles">
  <h:dataTable id="cats" value="#{rolesTreeBacker.treeData.children}" var="cat">
    <h:column><h:outputText value="#{cat.description}"/></h:column>
    <h:column>
      <h:dataTable id="choices" value="#{cat.children}" var="choice">
        <h:column>
          <h:commandLink id="roleChoice" value="#{choice.description}">
            <f:param name="roleName" value="#{choice.identifier}"/>
          </h:commandLink>
        </h:column>
      </h:dataTable>
    </h:column>
  </h:dataTable>
</h:form>
<h2>Users</h2>
<h:dataTable id="users" value="#{contextBacker.usersTree.treeData.children}" var="role">
  <h:column><h:outputText value="#{role.description}"/></h:column>
  <h:column>
    <h:dataTable value="#{role.children}" var="user"><h:column><h:outputText value="#{user.description}"/></h:column></h:dataTable>
  </h:column>
</h:dataTable>
</body>
</html>
</f:view>
