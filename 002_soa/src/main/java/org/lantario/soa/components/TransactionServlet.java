/*
 * Sends SQL messages to an endpoint by HTTP POST, either one message relayed from the request or a
 * batch of random inventory transactions. The url parameter must equal the context's sqlEndpoint
 * init parameter, or the request is refused with 403. With a number parameter,
 * sendRandomTransactions posts that many random INSERT messages, pausing interval seconds after
 * each, and the reply is the count. Without it, the content parameter is posted once and the
 * endpoint's reply is echoed. Random values are picked from fixed lists with Math.random.
 */
package org.lantario.soa.components;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lantario.soa.util.ServletUtilities;

public class TransactionServlet extends HttpServlet {
    // Constants -------------------------------------------------------
    private final static Log log = LogFactory.getLog(TransactionServlet.class);
    private static final String CONTENT_TYPE = "text/xml";
    private static final String CHARSET = "utf-8";

    // Public Methods --------------------------------------------------
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType(CONTENT_TYPE);
        String url = req.getParameter("url");
        String content = req.getParameter("content");
        String number = req.getParameter("number");
        String interval = req.getParameter("interval");
        // equals is called on the init parameter, so a request with no url parameter compares
        // against null, fails the check and gets 403.
        if (!getServletContext().getInitParameter("sqlEndpoint").equals(url)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "url is not the SQL endpoint");
            return;
        }

        PrintWriter out = res.getWriter();
        // The presence of number selects batch mode. interval must then also be present and
        // numeric, or parseInt throws NumberFormatException. For example, number=3 and interval=2
        // post three messages over about six seconds and reply <updateCount value='3'/>.
        if (number != null) {
            int messages = Integer.parseInt(number);
            int seconds = Integer.parseInt(interval);
            int updates = sendRandomTransactions(url, messages, seconds);
            // updates counts the messages posted, not the rows the endpoint reports as changed.
            out.print("<sqlResult><updateCount value='" + updates + "'/></sqlResult>");
        } else {
            out.print(ServletUtilities.sendRequest(url, content, CONTENT_TYPE, CHARSET));
        }
        out.close();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

    /**
     * Posts one message per iteration and counts it before sleeping. A failed POST propagates as
     * IOException and ends the batch. An interrupt stops the loop early, and the message just sent
     * is already counted.
     */
    public int sendRandomTransactions(String url, int messages, int interval) throws IOException {
        int ctr = 0;
        for (int i = 0; i < messages; i++) {
            String content = generateRandomContent(url);
            ServletUtilities.sendRequest(url, content, CONTENT_TYPE, CHARSET);
            log.info(i + ":" + content);
            ctr++;
            try {
                // The pause also follows the last message. The interval is in seconds, converted
                // to milliseconds by int multiplication.
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e) {
                System.err.println("InterruptedException occured" + e.getMessage());
                // The interrupt flag is set again so that callers can still see the thread was
                // interrupted.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return ctr;
    }

    /**
     * Builds one <sql> INSERT for the transactions table. A buy is paired with a name from the
     * consumer list and a sell with one from the supplier list. An example result is ('buy','DOG
     * FOOD','<consumer>',42) inside the values clause.
     */
    public String generateRandomContent(String url) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<sql>INSERT INTO transactions (tx_type, item_name, user_name, quantity) values ('");

        String tx = getTransaction();
        String user = null;
        if (tx.equals("buy")) {
            user = getConsumer();
        } else {
            user = getSupplier();
        }

        sb.append(tx + "','");
        sb.append(getItem() + "','");
        sb.append(user + "',");
        sb.append(getQuantity());
        sb.append(")</sql>");
        return sb.toString();
    }

    private String getSupplier() {
        String[] s = {"Good Life Supplier", "Cool Stuff Supplier", "Best Goods Supplier", "Sweet Food Supplier"};
        // Math.random is in [0,1), so scaling by the length and truncating gives an index from 0
        // to length-1. For example, 0.99 * 4 = 3.96 gives index 3.
        return s[(int) (Math.random() * s.length)];
    }

    private String getConsumer() {
        String[] s = {"Ada Brook", "Cal Finch", "Dana Moss", "Eli Stone", "Faye Lark", "Gus Reed", "Hal Wren", "Ivy Dale", "Jon Hart", "Kit Vale"};
        return s[(int) (Math.random() * s.length)];
    }

    private String getTransaction() {
        String[] s = {"buy", "sell"};
        return s[(int) (Math.random() * s.length)];
    }

    private String getItem() {
        String[] s = {"SOAP POWDER", "DOG FOOD", "KITCHEN TOWEL", "LOTSA BREAD", "FISHY FINGERS", "BAKED BEANS", "WOA MILK"};
        return s[(int) (Math.random() * s.length)];

    }

    private int getQuantity() {
        // The result ranges from 0 to 99.
        return (int) (Math.random() * 100);
    }
}
