package pelteno;

import java.sql.Types;

/** Stands for a typed NULL in JdbcDatabase.executeUpdate's parameters. */
public enum SqlType {
    VARCHAR(Types.VARCHAR), BIGINT(Types.BIGINT), INTEGER(Types.INTEGER), TIMESTAMP(Types.TIMESTAMP);

    private final int jdbcType;

    SqlType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public int getJdbcType() {
        return jdbcType;
    }
}
