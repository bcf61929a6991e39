<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.ParamUtil" %>

<div class="advance-search-resources">
	<%= HtmlUtil.escape(ParamUtil.getString(request, "docType")) %>
</div>
