/*
 * Static helpers the servlets call with a borrowed JDBC connection. They read the items table into
 * XML or into an ItemListBean, and they POST a string body and return the response text. The table
 * readers close their statement and result set but leave the connection to the caller.
 */
package org.lantario.soa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServletUtilities {

    public ServletUtilities() {
        super();
    }
    
    /**
     * Builds <sqlResult><resultSet status="success"><row .../>...</resultSet></sqlResult>, with
     * one row element per table row and one attribute per column. The resultSet element is
     * attached only after every row is read. On an SQLException, sqlResult gets an exception
     * element instead, holding the error class and message.
     */
    public static Element createXMLMessage(Connection connection) throws ParserConfigurationException {
        SourceTransformer domTransform = new SourceTransformer();
        Document document = domTransform.createDocument();
        Element elemSQL = document.createElement("sqlResult");
        Element elemRS = document.createElement("resultSet");
        Statement stmt = null;
        ResultSet srs = null;
        try{
            stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            srs = stmt.executeQuery("select * from items");
            elemRS.setAttribute("status", "success");
            ResultSetMetaData meta = srs.getMetaData();
            int colCount = meta.getColumnCount();
            while (srs.next()) {
                Element elemItem = document.createElement("row");
                for (int i=1; i<=colCount; i++) {
                    String colName = meta.getColumnName(i);
                    // Attribute names must not be empty, so unnamed columns are skipped. Names are
                    // lower-cased, so ITEM_NAME becomes the attribute item_name.
                    if (!colName.equals("")) {
                        elemItem.setAttribute(colName.toLowerCase(), srs.getString(i));
                    }
                }
                elemRS.appendChild(elemItem);
            }
            elemSQL.appendChild(elemRS);
        } catch (SQLException e) {
            Element elemException = document.createElement("exception");
            // Class.toString gives text such as "class java.sql.SQLException".
            elemException.setAttribute("class", e.getClass().toString());
            elemException.appendChild(document.createTextNode(e.getMessage()));
            elemSQL.appendChild(elemException);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (srs != null) srs.close();
            } catch (SQLException e) {
            }
        }
        return elemSQL;
    }

    /**
     * Maps four columns, matched by name ignoring case, onto one ItemContentBean per row and
     * ignores all other columns. An SQLException propagates to the caller after the finally has
     * closed the statement. An empty table yields an empty ItemListBean.
     */
    public static ItemListBean createItemListMessage(Connection connection) throws SQLException {
        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet srs = null;
        List list = new ArrayList();
        try {
            srs = stmt.executeQuery("SELECT * FROM items");
            ItemContentBean itemBean = null;
            ResultSetMetaData meta = srs.getMetaData();
            int colCount = meta.getColumnCount();
            while (srs.next()) {
                itemBean = new ItemContentBean();
            
                for (int i=1; i<=colCount; i++) {
                    String colName = meta.getColumnName(i);
                
                    if("item_name".equalsIgnoreCase(colName)) {
                        itemBean.setName(srs.getString(i));
                    } else if("item_price".equalsIgnoreCase(colName)) {
                        itemBean.setPrice(srs.getString(i));
                    } else if("curr_stock".equalsIgnoreCase(colName)) {
                        // By JDBC rules, getInt returns 0 for an SQL NULL stock value.
                        itemBean.setQuantity(srs.getInt(i));
                    } else if("last_update".equalsIgnoreCase(colName)){
                        itemBean.setLastUpdate(srs.getTimestamp(i));
                    }
                }
                list.add(itemBean);
            }
        } finally {
            stmt.close();
            if (srs != null) srs.close();
        }
        return new ItemListBean(list);
    }

    
    /**
     * POSTs content as the body and returns the response text. The retry handler allows 3 retries
     * but does not resend a request that was already sent.
     */
    public static String sendRequest(String url, String content, String contentType, String charset) throws IOException {
        // Create an instance of HttpClient.
        HttpClient client = new HttpClient();

        // Create a method instance.
        PostMethod method = new PostMethod(url);
        
        String strResponse = null;
        
        try {
            // Set the request body
            method.setRequestEntity(new StringRequestEntity(content, contentType, charset));
            // Provide custom retry handler
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(3, false));

            // Execute the method with HttpClient.
            int statusCode = client.executeMethod(method);
            // This IOException is caught by the IOException handler below and rethrown with "Fatal
            // transport error:" in front. So any non-200 status and any network failure both reach
            // the caller as an IOException.
            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException("Method failed: " + method.getStatusLine());
            }
            // Read the response body.
            InputStream is = method.getResponseBodyAsStream();
            // The body is read before the finally releases the connection, because it cannot be
            // read afterwards.
            strResponse = convertStreamToString(is);
            
        } catch (HttpException e) {
            throw new IOException ("Fatal protocol violation" + e);           
        } catch (IOException e) {
            throw new IOException ("Fatal transport error: " + e);
        } finally {
            // Release the connection.
            method.releaseConnection();
        }
        return strResponse;
    }


    /**
     * Reads with the platform default charset and drops line terminators without adding
     * separators. For example, "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        String line = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        while ((line = in.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }
}
