<%@ page contentType="text/html; charset=UTF-8" import="com.dallanex.sso.UserHolder,com.dallanex.sso.org.User" %>
<% User holder = UserHolder.get(); User portalUser = (User) session.getAttribute("sso.portal.user"); %>
<html><body>
<p>UserHolder.get(): <%= holder == null ? "-" : holder.getLoginName() + " (" + holder.getName() + ")" %></p>
<p>sso.portal.user: <%= portalUser == null ? "-" : portalUser.getLoginName() + " (" + portalUser.getName() + ", " + portalUser.getDepartmentName() + ")" %></p>
</body></html>
