/*
 * MariaDB version of the JDBC connector. It declares its six connection parameters, builds a
 * jdbc:mariadb URL, and creates a table from a DDL template when a probe query shows the table is
 * missing.
 */
package pelteno;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class MariaDbConnector extends JdbcDatabase {
    /**
     * Each row gives the parameter key, an input field type code, a label and a Y/N flag.
     */
    String[][] connectionParams = new String[][]{
            {HOST_KEY, "text40", "Host name", "N"},
            {PORT_KEY, "text5", "Port", "N"},
            {DB_KEY, "text10", "Database Name", "Y"},
            {UID_KEY, "text20", "User Id", "Y"},
            {PWD_KEY, "pass20", "Password", "Y"},
            {SCHEMA_KEY, "text20", "Schema", "Y"}
        };

    @Override
    public String[][] getParamDefs() {
        return connectionParams;
    }

    @Override
    public String getDriverClass() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    public String buildUrl() {
        String host = params.get(HOST_KEY);
        String port = params.get(PORT_KEY);
        String db = params.get(DB_KEY);
        String options = Log.getConfig().get(Keys.DB_CATEGORY, Keys.DB_GROUP, getKeyPrefix() + ".options", "");
        return "jdbc:mariadb://" + host + ((port == null) || (port.length() == 0) ? "": ":" + port) +
                ((db == null) || (db.length() == 0) ? "": "/" + db) + "?useUnicode=true&characterEncoding=UTF-8" +
                (options.length() == 0 ? "": "&" + options);
    }

    /** Creates {@code tableName} via {@code ddlTemplate} ({@code {s}} = schema) if it does not exist yet. */
    @Override
    @SneakyThrows
    public synchronized void createTableIfMissing(String tableName, String ddlTemplate) {
        boolean exists = false;
        // The name is lowercased before it is quoted and before it is compared with the "doesn't
        // exist" error text.
        tableName = tableName.toLowerCase();

        Connection conn = getConnection();
        String schema = params.get(SCHEMA_KEY);
        String qualifiedTable = (schema != null) && (!schema.isEmpty()) ? Quoter.quote(schema, tableName, QuoteStyle.BACKTICK): Quoter.quote(tableName, QuoteStyle.BACKTICK);

        try (PreparedStatement stmt = conn.prepareStatement("select 1 from " + qualifiedTable);) {
            ResultSet rs = stmt.executeQuery();
            if (rs != null) rs.close();
            exists = true;
        } catch (SQLException x) {
            String code = x.getSQLState();

            // FOR MariaDb
            if ("42S02".equals(code) || (x.toString().endsWith(tableName + "' doesn't exist"))) exists = false;
            else throw x;
        }

        if (!exists) {
            // The DDL gets its schema through the {s} token, not from the quoted name used in the
            // probe.
            try (PreparedStatement cStmt = conn.prepareStatement(resolveSchema(schema, ddlTemplate));) {
                cStmt.execute();
            }

            Log.log(1, tableName + " created");
        }
    }
}
