/*
 * Tests SchemaCreator against the local PostgreSQL database test. Each test configures the
 * creator, calls afterPropertiesSet and then checks pg_tables or row counts over its own
 * connections. The tests pin down these rules: a Database object set directly wins over a model
 * resource, and an inline SQL script wins over a script resource. A create without update keeps
 * existing rows when errors are tolerated, a failing statement makes afterPropertiesSet throw with
 * a message naming the table, and a null data source gives a NullPointerException.
 */
package org.lantario.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.ByteArrayResource;

public class SchemaCreatorTest {
    private PGSimpleDataSource dataSource = new PGSimpleDataSource();
    private SchemaCreator creator = new SchemaCreator();

    @Before
    public void setUp() throws SQLException {
        dataSource.setURL("jdbc:postgresql://localhost:5432/test");
        dataSource.setUser("postgres");
        creator.setDataSource(dataSource);
        // Dropping the tables before each test as well clears anything that an aborted earlier run
        // left behind.
        tearDown();
    }

    @After
    public void tearDown() throws SQLException {
        execute("DROP TABLE IF EXISTS schema_test_a, schema_test_b");
    }

    @Test
    public void databaseSetDirectlyWinsOverResource() throws Exception {
        creator.setDatabase(model("schema_test_a"));
        creator.setDatabaseResource(new ByteArrayResource(modelXml("schema_test_b").getBytes()));
        creator.setUpdateSchema(false);
        creator.afterPropertiesSet();

        assertTrue(exists("schema_test_a"));
        assertFalse(exists("schema_test_b"));
    }

    @Test
    public void createWithoutUpdateKeepsExistingTables() throws Exception {
        // If the creator dropped and recreated schema_test_a, the count below would be 0; the test
        // expects this row to survive, so the count stays 1.
        execute("CREATE TABLE schema_test_a (id INTEGER)");
        execute("INSERT INTO schema_test_a VALUES (1)");
        creator.setDatabase(model("schema_test_a"));
        creator.setUpdateSchema(false);
        creator.setContinueOnError(true);
        creator.afterPropertiesSet();

        assertEquals(1, count("SELECT count(*) FROM schema_test_a", null));
    }

    @Test
    public void inlineScriptWinsOverScriptResource() throws Exception {
        creator.setSqlScript("CREATE TABLE schema_test_a (id INTEGER);");
        creator.setSqlScriptResource(new ByteArrayResource("CREATE TABLE schema_test_b (id INTEGER);".getBytes()));
        creator.afterPropertiesSet();

        assertTrue(exists("schema_test_a"));
        assertFalse(exists("schema_test_b"));
    }

    @Test
    public void failingStatementEndsStartUp() throws Exception {
        // schema_test_missing is never created, so this INSERT fails.
        creator.setSqlScript("INSERT INTO schema_test_missing VALUES (1);");
        try {
            creator.afterPropertiesSet();
            fail("a failing statement must end start-up");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("schema_test_missing") >= 0);
        }
    }

    @Test(expected = NullPointerException.class)
    public void nullDataSourceIsRefused() throws Exception {
        creator.setDataSource(null);
        creator.afterPropertiesSet();
    }

    /**
     * A DdlUtils model with one table that holds a single INTEGER column named id.
     */
    private static String modelXml(String table) {
        return "<database name='test'><table name='" + table + "'><column name='id' type='INTEGER'/></table></database>";
    }

    private static Database model(String table) {
        DatabaseIO io = new DatabaseIO();
        // Validation is off, and the model string carries no DOCTYPE or schema reference.
        io.setValidateXml(false);
        return io.read(new StringReader(modelXml(table)));
    }

    private void execute(String sql) throws SQLException {
        Connection connection = dataSource.getConnection();
        try {
            connection.createStatement().execute(sql);
        } finally {
            connection.close();
        }
    }

    /**
     * pg_tables lists tables from all schemas, so exactly one match means exactly one table has
     * that name.
     */
    private boolean exists(String table) throws SQLException {
        return count("SELECT count(*) FROM pg_tables WHERE tablename = ?", table) == 1;
    }

    /**
     * A null value binds no parameter; this is for queries without a placeholder, such as the
     * plain count in createWithoutUpdateKeepsExistingTables.
     */
    private int count(String sql, String value) throws SQLException {
        Connection connection = dataSource.getConnection();
        try {
            PreparedStatement stmt = connection.prepareStatement(sql);
            if (value != null) {
                stmt.setString(1, value);
            }
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            connection.close();
        }
    }
}
