/*
 * Answers a request with an XML snapshot of the items table. It looks up the inventory data source
 * through JNDI, borrows a connection from a DdlUtils platform built on it, has ServletUtilities
 * turn every row into a sqlResult element, and writes that element's serialized text as a text/xml
 * body. POST is handled exactly like GET.
 */
package org.lantario.soa.components;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.servicemix.jbi.util.DOMUtil;
import org.lantario.soa.util.ServletUtilities;

public class AjaxItemsServlet extends HttpServlet {
    // Constants -------------------------------------------------------
    private final static String CONTENT_TYPE = "text/xml";
    
    // Public Methods --------------------------------------------------
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // The content type is set before getWriter is called, because it has to be set first to
        // affect the writer.
        res.setContentType(CONTENT_TYPE);  
        DataSource ds = null;
        try {
            // A missing or wrong JNDI binding reaches the container as a ServletException that
            // wraps the NamingException.
            ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/inventoryDB");
        } catch (NamingException e) {
            throw new ServletException(e);
        }
        Platform platform = PlatformFactory.createNewPlatformInstance(ds);
        Connection connection = platform.borrowConnection();
        PrintWriter out = res.getWriter();
        String strXMLResponse = null;
        try {
            // createXMLMessage reports SQL errors inside the XML instead of throwing. So only
            // failures in building or serializing the document reach the catches below, which
            // rethrow them as IOException with the cause's text appended.
            strXMLResponse = DOMUtil.asXML(ServletUtilities.createXMLMessage(connection));
        } catch (ParserConfigurationException e) {
            throw new IOException("Parser Configuration error " + e);
        } catch (TransformerException te) {
            throw new IOException("Transformer error " + te);
        }
        out.print(strXMLResponse);
        // The connection goes back to the platform only after the body has been printed.
        platform.returnConnection(connection);
        out.close();
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req,res);
    }    
}
