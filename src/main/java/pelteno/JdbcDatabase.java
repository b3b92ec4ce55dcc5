/*
 * Base for JDBC connectors: subclasses supply the parameter definitions, the driver class name and
 * the URL. Connections are opened through DriverManager with the uid and pwd parameters.
 * getConnection keeps one cached connection, probes it with SELECT NOW() before reuse, and reopens
 * through connectWithRetry when it is missing or dead. queryMaxId and executeUpdate run their SQL
 * on that connection after replacing {s} schema tokens.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import lombok.SneakyThrows;

public abstract class JdbcDatabase extends Connector {
    public static final long CONNECT_RETRY_MS = 2 * 60 * 1000L;
    public static final String HOST_KEY = "host";
    public static final String PORT_KEY = "port";
    public static final String DB_KEY = "db";
    public static final String UID_KEY = "uid";
    public static final String PWD_KEY = "pwd";
    public static final String SCHEMA_KEY = "schema";
    /**
     * The cached connection: replaced by getConnection and cleared by disconnect.
     */
    private Connection connection = null;
    /**
     * queryMaxId holds this lock inside the instance monitor, while executeUpdate takes only the
     * instance monitor.
     */
    Object connectionLock = new Object();
    
    @Override
    public abstract String[][] getParamDefs();
    public abstract String getDriverClass();
    public abstract String buildUrl();
    
    /**
     * Clears the field before closing, so the connection is dropped even when close fails. Returns
     * null on success, or the close error's message.
     */
    @Override
    public String disconnect() {
        try {
            Connection cxn = connection;
            connection = null;
            if (cxn != null) cxn.close();
        } catch (Exception x) {
            return x.getMessage();
        }
        
        return null;
    }

    public Object getConnectionObject() {
            return openConnection();
        }

    /**
     * SneakyThrows lets checked exceptions leave without being declared. A missing driver becomes
     * an Exception whose message starts with "Driver not found for ", and connectWithRetry matches
     * on that prefix to stop retrying.
     */
    @SneakyThrows
    public Connection openConnection() {
        try {
            Class.forName(getDriverClass());
        } catch (ClassNotFoundException x) {
            throw new Exception("Driver not found for " + x.getMessage());
        }

        return DriverManager.getConnection(buildUrl(), params.get(UID_KEY), params.get(PWD_KEY));
    }

    @SneakyThrows
    public void closeConnection(Object cxn) {
        ((Connection) cxn).close();
    }

    public Object connectWithRetry() {
        // Retries without limit, waiting CONNECT_RETRY_MS (120 seconds) after each failure. Only a
        // missing driver or an interrupt ends the loop, and it returns null.
        for (int tryCount = 1; ; tryCount++) {
            try {
                return getConnectionObject();
            } catch (Exception x) {
                if (x.getMessage().startsWith("Driver not found for ")) {
                    Log.log(0, "Error(JMD070): " + x);
                    return null;
                } else {
                    Log.log(0, "Error(JMD073): Connection error " + x);
                }
                
                Log.log(0, "Retry connection attempt " + tryCount + " in " + (CONNECT_RETRY_MS / 1000) + " seconds...");

                try {
                    Thread.sleep(CONNECT_RETRY_MS);
                } catch (InterruptedException i) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /**
     * Reuses the cached connection while isAlive confirms it. Otherwise it closes it, drops it,
     * and opens a new one through connectWithRetry with autocommit switched on.
     */
    @SneakyThrows
    protected Connection getConnection() {
        // CHECK CURRENT CONNECTION
        if (connection != null) {
            // IF THE CONNECTION IS DEAD, CLOSE IT
            if (!isAlive(connection)) {
                try {
                    connection.close();

                } catch (SQLException s) {
                    // probably closed
                } finally {
                    connection = null;
                }
            }
        }
        
        if (connection == null) {
            connection = (Connection) connectWithRetry();
            // connectWithRetry returns null only for a missing driver or an interrupt, and this is
            // turned into an SQLException.
            if (connection == null) throw new SQLException("No database connection");
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                // If autocommit cannot be set, the connection is closed and dropped, and null is
                // returned.
                try {
                    connection.close();
                } catch (SQLException s) {
                    // probably closed
                }
                connection = null;
            }
        }

        return connection;
    }

    /** Replaces every {@code {s}} token in {@code ddlTemplate} with {@code schema + "."}, or with nothing when the schema is null. */
    public static String resolveSchema(String schema, String ddlTemplate) {
        // For example, schema "ops" turns "create table {s}runs" into "create table ops.runs". A
        // null schema gives "create table runs".
        final String token = "{s}";
        int pos;
        while ((pos = ddlTemplate.indexOf(token)) != -1) {
            ddlTemplate = ddlTemplate.substring(0, pos) + (schema == null ? "": schema + ".") + ddlTemplate.substring(pos + token.length());
        }
        return ddlTemplate;
    }

    /** Creates {@code tableName} via {@code ddlTemplate} ({@code {s}} = schema) if it does not exist yet. */
    public abstract void createTableIfMissing(String tableName, String ddlTemplate);

    /**
     * Returns the first column of the first row as a long. It returns 0 when there are no rows,
     * and also when the value is SQL NULL, since getLong gives 0 for NULL.
     */
    @SneakyThrows
    public synchronized long queryMaxId(String querySql) {
        synchronized (connectionLock) {
            long maxId = 0;
            Connection cxn = getConnection();
            querySql = resolveSchema(params.get(SCHEMA_KEY), querySql);

            try (PreparedStatement statement = cxn.prepareStatement(querySql); ResultSet rs = statement.executeQuery();) {

                if (rs.next()) maxId = rs.getLong(1);
            } catch (SQLException s) {
                Log.log(0, "Error(DBA197): Error getting max id " + s);
                throw s;
            }

            return maxId;
        }
    }
    
    /**
     * Parameters are bound in order to 1-based positions by their runtime type. An SqlType binds a
     * typed NULL, and values of any other type are not bound.
     */
    @SneakyThrows
    public synchronized void executeUpdate(String querySql, Object[] params) {
        try {
            Connection cxn = getConnection();
            querySql = resolveSchema(this.params.get(SCHEMA_KEY), querySql);

            try (PreparedStatement statement = cxn.prepareStatement(querySql);) {

                for (int i = 0; (params != null) && (i < params.length); i++) {
                    if (params[i] instanceof String) statement.setString(i + 1, (String) params[i]);
                    else if (params[i] instanceof SqlType) statement.setNull(i + 1, ((SqlType) params[i]).getJdbcType());
                    else if (params[i] instanceof Long) statement.setLong(i + 1, (Long) params[i]);
                    else if (params[i] instanceof Integer) statement.setInt(i + 1, (Integer) params[i]);
                    else if (params[i] instanceof Timestamp) statement.setTimestamp(i + 1, (Timestamp) params[i]);
                }

                statement.executeUpdate();
            }

            // getConnection switches autocommit on, so an explicit commit happens only if
            // autocommit was turned off elsewhere.
            if (!cxn.getAutoCommit()) cxn.commit();
        } catch (SQLException s) {
            Log.log(0, "Error(DS151): " + s);
            throw s;
        }
    }

    /**
     * Any SQLException from the probe query counts as a dead connection.
     */
    private boolean isAlive(Connection conn) {
        try {
            try (PreparedStatement stmt = conn.prepareStatement("SELECT NOW()"); ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return true;
            }
        } catch (SQLException s) {
            return false;
        }
    }
}
