/*
 * Runs the web app end to end. A JDK HttpServer on a free port records what TransactionServlet
 * posts, inventory.sql.url points the app at it, and an embedded Jetty deploys src/main/webapp on
 * another free port. Tests then call the servlets over HTTP and check pages, XML and database rows
 * through JDBC. The static received list and endpointStatus are shared by all tests; each test
 * that uses or changes them clears or restores them. Tests that rename tables or insert rows undo
 * that in a finally block or at the end.
 */
package org.lantario.soa.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lantario.soa.util.ServletUtilities;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the web app as jetty:run joins it (web.xml, jetty-env.xml, the Spring context and the JSP)
 * against the PostgreSQL on this machine, starting from a database without the inventory tables.
 */
public class InventoryWebAppTest {
    /**
     * The names the app is expected to seed; the array's length is also the expected row count.
     */
    private static final String[] ITEMS = {"SOAP POWDER", "DOG FOOD", "KITCHEN TOWEL", "LOTSA BREAD", "FISHY FINGERS", "BAKED BEANS", "WOA MILK"};
    private static Server server;
    private static WebAppContext webapp;
    private static String base;

    // the endpoint that TransactionServlet posts to: records each body and answers with endpointStatus
    private static HttpServer endpoint;
    /**
     * Filled by the handler on the HttpServer's own thread and read by the tests afterwards.
     */
    private static List received = new ArrayList();
    private static int endpointStatus = 200;

    @BeforeClass
    public static void startWebApp() throws Exception {
        // Because neither table exists, the app's start-up must create and seed them, and the item
        // tests and secondStartKeepsSchemaAndData rely on that.
        execute("DROP TABLE IF EXISTS items, transactions");
        endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/", exchange -> {
            received.add(ServletUtilities.convertStreamToString(exchange.getRequestBody()));
            // The answer is the same whatever the body, so the value='3' that
            // sendsRandomTransactions expects comes from the servlet, not from here.
            byte[] answer = "<sqlResult><updateCount value='1'/></sqlResult>".getBytes("UTF-8");
            exchange.sendResponseHeaders(endpointStatus, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        endpoint.start();
        // Set before server.start, so the property is already in place when the web app starts.
        System.setProperty("inventory.sql.url", "http://localhost:" + endpoint.getAddress().getPort() + "/");
        server = new Server(0);
        Configuration.ClassList configurations = Configuration.ClassList.setServerDefault(server);
        // Adds EnvConfiguration and PlusConfiguration, which process jetty-env.xml and JNDI
        // entries, and puts AnnotationConfiguration ahead of JettyWebXmlConfiguration.
        configurations.addAfter(FragmentConfiguration.class.getName(), EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
        configurations.addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
        webapp = new WebAppContext("src/main/webapp", "/");
        // Container jars that match this pattern are scanned for TLDs and annotations, so the JSP
        // support in the apache-jsp jar is found.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
        server.setHandler(webapp);
        server.start();
        // Port 0 let the OS pick a port, so the real one is read back from the first connector.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        endpoint.stop(0);
        server.stop();
    }

    @Test
    public void itemMonitorPageListsTheItems() throws Exception {
        String page = get("/ItemsServlet");
        for (int i = 0; i < ITEMS.length; i++) {
            assertTrue(page, page.indexOf("<td>" + ITEMS[i] + "</td>") >= 0);
        }
        assertTrue(page, page.indexOf("<td>SOAP POWDER</td><td>3.20</td><td>100</td><td>20") >= 0);
    }

    @Test
    public void itemsAsXml() throws Exception {
        String xml = get("/AjaxItemsServlet");
        assertTrue(xml, xml.indexOf("<sqlResult><resultSet status=\"success\"><row ") >= 0);
        // Splitting on '<row ' yields one more piece than there are rows: seven rows give eight
        // pieces, hence the minus one.
        assertEquals(ITEMS.length, xml.split("<row ").length - 1);
        assertTrue(xml, xml.indexOf("item_name=\"WOA MILK\"") >= 0);
    }

    @Test
    public void failingQueryAnswersAnException() throws Exception {
        // Hides the table so that the query fails; the finally block renames it back even if an
        // assertion fails.
        execute("ALTER TABLE items RENAME TO items_away");
        try {
            String xml = get("/AjaxItemsServlet");
            // The class attribute carries the Class.toString text, hence the leading 'class '.
            assertTrue(xml, xml.indexOf("<sqlResult><exception class=\"class org.postgresql.util.PSQLException\">") >= 0);
            assertTrue(xml, xml.indexOf("relation \"items\" does not exist") >= 0);
        } finally {
            execute("ALTER TABLE items_away RENAME TO items");
        }
    }

    @Test
    public void secondStartKeepsSchemaAndData() throws Exception {
        execute("INSERT INTO transactions (tx_type, item_name, user_name, quantity) VALUES ('buy', 'DOG FOOD', 'Ada Brook', 1)");
        // Restarts only the web app context, not the server. Afterwards, one transaction and seven
        // items (not fourteen) show that start-up neither recreated nor reseeded the tables.
        webapp.stop();
        webapp.start();
        assertEquals(1, count("transactions"));
        assertEquals(ITEMS.length, count("items"));
        // Leaves transactions empty for the other tests.
        execute("DELETE FROM transactions");
    }

    @Test
    public void passesContentThrough() throws Exception {
        received.clear();
        String answer = get("/TransactionServlet?url=" + endpointUrl() + "&content=" + URLEncoder.encode("<sql>SELECT 1</sql>", "UTF-8"));
        assertEquals("<sqlResult><updateCount value='1'/></sqlResult>", answer);
        assertEquals("<sql>SELECT 1</sql>", received.get(0));
    }

    @Test
    public void sendsRandomTransactions() throws Exception {
        received.clear();
        // With number=3, the endpoint must receive three bodies, each a single INSERT matching the
        // pattern below.
        String answer = get("/TransactionServlet?url=" + endpointUrl() + "&number=3&interval=0");
        assertEquals("<sqlResult><updateCount value='3'/></sqlResult>", answer);
        assertEquals(3, received.size());
        for (int i = 0; i < 3; i++) {
            assertTrue((String) received.get(i), ((String) received.get(i)).matches(
                    "<sql>INSERT INTO transactions \\(tx_type, item_name, user_name, quantity\\) values \\('(buy|sell)','[A-Z ]+','[A-Za-z ]+',\\d+\\)</sql>"));
        }
    }

    @Test
    public void endpointFailureFailsTheServlet() throws Exception {
        endpointStatus = 500;
        try {
            // Opened directly because get asserts status 200; getResponseCode returns the 500
            // without throwing.
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/TransactionServlet?url=" + endpointUrl() + "&content=x").openConnection();
            assertEquals(500, connection.getResponseCode());
        } finally {
            endpointStatus = 200;
        }
    }

    @Test
    public void postsOnlyToTheSqlEndpoint() throws Exception {
        received.clear();
        // Same host and port as the endpoint but with the path /other: the servlet must answer 403
        // and post nothing.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/TransactionServlet?url="
                + URLEncoder.encode("http://localhost:" + endpoint.getAddress().getPort() + "/other", "UTF-8") + "&content=x").openConnection();
        assertEquals(403, connection.getResponseCode());
        assertEquals(0, received.size());
    }

    private static String endpointUrl() throws IOException {
        return URLEncoder.encode("http://localhost:" + endpoint.getAddress().getPort() + "/", "UTF-8");
    }

    /**
     * Asserts 200 before reading, so any other status fails the test here rather than as an
     * IOException from getInputStream.
     */
    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        try {
            return ServletUtilities.convertStreamToString(in);
        } finally {
            in.close();
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", null);
    }

    private static void execute(String sql) throws SQLException {
        Connection connection = connect();
        try {
            connection.createStatement().execute(sql);
        } finally {
            connection.close();
        }
    }

    private static int count(String table) throws SQLException {
        Connection connection = connect();
        try {
            ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        } finally {
            connection.close();
        }
    }
}
