/*
 * Prepares the item monitor page. It reads all rows of the items table into an ItemListBean,
 * stores it as the request attribute itemListBean, and forwards to /ItemMonitorJSP, which reads
 * that attribute to render the list. POST goes through the same code as GET.
 */
package org.lantario.soa.components;

import java.io.IOException;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.lantario.soa.util.ServletUtilities;

public class ItemsServlet extends HttpServlet {
    // Public Methods --------------------------------------------------
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            DataSource ds = (DataSource)
                    new InitialContext().lookup("java:comp/env/jdbc/inventoryDB");
            Platform platform = PlatformFactory.createNewPlatformInstance(ds);
            Connection connection = platform.borrowConnection();
            // The finally returns the borrowed connection even when reading the rows throws. It
            // does so before the forward, so the connection is not held while the page renders.
            try {
                req.setAttribute("itemListBean", ServletUtilities.createItemListMessage(connection));
            } finally {
                platform.returnConnection(connection);
            }
            forward(req, res, "/ItemMonitorJSP");

        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

    public void forward(HttpServletRequest req, HttpServletResponse res, String url) throws IOException, ServletException {
        RequestDispatcher rd = getServletContext().getRequestDispatcher(url);
        // getRequestDispatcher returns null when the path cannot be resolved. This check turns
        // that case into an error that names the URL.
        if (rd == null)
            throw new ServletException("Could not get RequestDispatcher for " + url);
        rd.forward(req, res);
    }

}
