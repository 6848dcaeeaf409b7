<%@ include file="/app/index.jsp" %>
