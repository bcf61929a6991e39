/*
 * Stand-in for the outside SQL service (an ESB endpoint, not part of this project) that
 * TransactionServlet posts <sql>statement</sql> bodies to. It runs the statement on the inventory
 * database and answers <sqlResult><updateCount value='n'/></sqlResult> for an update, or the rows
 * in the form ServletUtilities.createXMLMessage writes for a query; a failing statement answers 500
 * with the database's message.
 * Settings (system properties): sql.port (8090), inventory.db.url, inventory.db.user.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SqlEndpoint {
    static final String URL = System.getProperty("inventory.db.url", "jdbc:postgresql://localhost:5432/test");
    static final String USER = System.getProperty("inventory.db.user", "postgres");

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("sql.port", 8090).intValue();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SqlEndpoint::handle);
        server.start();
        System.out.println("SQL stand-in on http://localhost:" + port + "/ for " + URL);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String answer;
        try {
            answer = execute(sqlOf(read(exchange.getRequestBody())));
        } catch (SQLException e) {
            status = 500;
            answer = e.getMessage();
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int length;
        while ((length = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, length);
        }
        return buffer.toString("UTF-8");
    }

    static String sqlOf(String body) {
        int start = body.indexOf("<sql>");
        int end = body.lastIndexOf("</sql>");
        if (start < 0 || end < start) {
            return body.trim();
        }
        return body.substring(start + 5, end).trim();
    }

    static String execute(String sql) throws SQLException {
        Connection connection = DriverManager.getConnection(URL, USER, null);
        try {
            Statement stmt = connection.createStatement();
            if (!stmt.execute(sql)) {
                return "<sqlResult><updateCount value='" + stmt.getUpdateCount() + "'/></sqlResult>";
            }
            ResultSet rs = stmt.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            StringBuffer sb = new StringBuffer("<sqlResult><resultSet status=\"success\">");
            while (rs.next()) {
                sb.append("<row");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String value = rs.getString(i);
                    if (value != null) {
                        sb.append(" " + meta.getColumnName(i).toLowerCase() + "=\"" + escape(value) + "\"");
                    }
                }
                sb.append("/>");
            }
            return sb.append("</resultSet></sqlResult>").toString();
        } finally {
            connection.close();
        }
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
