<%@ page contentType="text/plain; charset=UTF-8" import="java.util.List,com.sap.businessone.saml2.sp.SAML2SPSession"
%><%-- who signed on, and the company the session points at --%><%
	SAML2SPSession saml = SAML2SPSession.getSession(request);
	List<String> company = saml.getAttributes().get(SAML2SPSession.COMPANYDB_NAME);
%>user=<%= saml.getAttributes().get(SAML2SPSession.USER_NAME).get(0) %> roles=<%= saml.getAttributes().get(SAML2SPSession.USER_ROLES) %> company=<%= company == null ? null : company.get(0) %>
