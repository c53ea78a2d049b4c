<%@ page session="false" %><jsp:forward page="login.faces"/>
