<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, org.lantario.soa.util.ItemContentBean, org.lantario.soa.util.ItemListBean" %>
<html>
<head><title>Item Monitor</title></head>
<body>
<table border="1">
    <tr><th>Item</th><th>Price</th><th>Stock</th><th>Last update</th></tr>
<%
    ItemListBean itemListBean = (ItemListBean) request.getAttribute("itemListBean");
    for (Iterator it = itemListBean.getItemsList().iterator(); it.hasNext();) {
        ItemContentBean item = (ItemContentBean) it.next();
%>
    <tr><td><%= item.getName() %></td><td><%= item.getPrice() %></td><td><%= item.getQuantity() %></td><td><%= item.getLastUpdate() %></td></tr>
<%
    }
%>
</table>
</body>
</html>
