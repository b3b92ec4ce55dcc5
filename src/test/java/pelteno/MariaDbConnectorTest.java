/*
 * Runs against a live MariaDB server configured under db.connection.mariadb in the settings file.
 * JUnit makes a new test instance, and so a new connector, for each test. After each test the
 * connector must disconnect without returning an error message. The tests cover table creation,
 * parameter binding including a typed null, URL building, backtick-quoted names, reuse of the
 * cached connection and how errors reach the caller.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs against the local server that scripts/start-mariadb.sh starts. */
class MariaDbConnectorTest {
    MariaDbConnector db = new MariaDbConnector();

    MariaDbConnectorTest() {
        db.configure("mariadb");
    }

    @AfterEach
    void disconnect() {
        assertNull(db.disconnect());
    }

    @Test
    void createsUpdatesAndQueriesATable() {
        db.executeUpdate("drop table if exists {s}job_batches", null);
        String ddl = "create table {s}job_batches (id bigint, name varchar(20), qty int, at timestamp null, note varchar(20))";
        db.createTableIfMissing("job_batches", ddl);
        // The second call, with the name in other case, must find the table and skip the create,
        // which would otherwise fail.
        db.createTableIfMissing("JOB_BATCHES", ddl);
        // max over an empty table is SQL NULL, which queryMaxId returns as 0.
        assertEquals(0, db.queryMaxId("select max(id) from {s}job_batches"));

        Timestamp at = Timestamp.valueOf("2026-12-17 10:30:00");
        // SqlType.VARCHAR binds a typed null to note; the count below expects exactly one such
        // row.
        db.executeUpdate("insert into {s}job_batches values (?, ?, ?, ?, ?)", new Object[]{41L, "first", 5, at, SqlType.VARCHAR});
        db.executeUpdate("insert into {s}job_batches values (?, ?, ?, ?, ?)", new Object[]{42L, "second", 7, at, "x"});
        assertEquals(42, db.queryMaxId("select max(id) from {s}job_batches"));
        // queryMaxId returns the single value of any query: here 5 + 7 = 12.
        assertEquals(12, db.queryMaxId("select sum(qty) from {s}job_batches"));
        // unix_timestamp gives seconds, so the expected value is the millisecond time divided by
        // 1000.
        assertEquals(at.getTime() / 1000, db.queryMaxId("select max(unix_timestamp(at)) from {s}job_batches"));
        assertEquals(1, db.queryMaxId("select count(*) from {s}job_batches where note is null"));
    }

    @Test
    void buildsTheUrlFromWhatIsSet() {
        db.params.put("host", "dbhost");
        db.params.put("port", "");
        db.params.remove("db");
        Log.getConfig().setProperty("db.connection.bare.options", "");
        // configure only overwrites parameters that are set under bare, so the host put above
        // stays. The empty port and the missing db are left out of the URL.
        db.configure("bare");
        assertEquals("jdbc:mariadb://dbhost?useUnicode=true&characterEncoding=UTF-8", db.buildUrl());

        db.params.put("port", "3400");
        db.params.put("db", "sales");
        // configure is not called again here, yet the new options appear in the URL, so buildUrl
        // reads them from the settings on each call.
        Log.getConfig().setProperty("db.connection.bare.options", "sslMode=disable");
        assertEquals("jdbc:mariadb://dbhost:3400/sales?useUnicode=true&characterEncoding=UTF-8&sslMode=disable", db.buildUrl());
    }

    @Test
    void quotesANameHoldingABacktick() {
        db.executeUpdate("drop table if exists {s}`odd``name`", null);
        // The backtick in the name is doubled when quoted, and the repeated call must find the
        // table instead of creating it again.
        db.createTableIfMissing("odd`name", "create table {s}`odd``name` (id int)");
        db.createTableIfMissing("odd`name", "create table {s}`odd``name` (id int)");
        assertEquals(0, db.queryMaxId("select count(*) from {s}`odd``name`"));
    }

    @Test
    void disconnectClosesTheCachedConnection() throws Exception {
        Connection first = db.getConnection();
        long firstId = db.queryMaxId("select connection_id()");
        assertNull(db.disconnect());
        assertTrue(first.isClosed());
        // After disconnect the next query opens a new connection, which the server gives a
        // different connection id.
        assertNotEquals(firstId, db.queryMaxId("select connection_id()"));
    }

    @Test
    void aFailingStatementIsRethrown() {
        // A failing statement reaches the caller as an SQLException rather than as a return value.
        assertThrows(SQLException.class, () -> db.executeUpdate("insert into {s}no_such_table values (?)", new Object[]{1}));
        assertThrows(SQLException.class, () -> db.queryMaxId("select max(id) from {s}no_such_table"));
    }
}
