<%@ page contentType="text/html; charset=UTF-8" %>
<%-- proxyPage: sends the browser to the url that SSOAgentWithProxyPage set, in the top window when asked --%>
<% String url = String.valueOf(request.getAttribute("com.dallanex.sso.$URL$")).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
   String target = "top".equals(request.getAttribute("com.dallanex.sso.$URL_TARGET$")) ? "top" : "self"; %>
<html><body><script>
<%= target %>.location.href = '<%= url %>';
</script></body></html>
