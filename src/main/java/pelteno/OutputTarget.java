/*
 * Common state and accessors for the output of one table: public row and byte counters, the table
 * and source names, the current batch number, the output path and the run timestamp. Subclasses
 * supply the table definition, owner, storage check and deletion.
 */
package pelteno;

public abstract class OutputTarget {
    public long totalRows = 0;
    public long rejectedRows = 0;
    public long skippedRows = 0;
    public long bytesWritten = 0;
    public long bytesRead = 0;
    public long elapsedMillis = 0;

    protected String tableName;
    protected String sourceName;
    protected int batchNumber = 0;
    protected String outputPath;
    protected String runTimestamp;
    
    public abstract String getSourceName();
    public abstract void deleteOutput();
    public abstract TableDef getTable();
    public abstract String getOwnerName();
    public abstract boolean hasStorageInfo();
    public abstract String getOutputPath();
    
    public int getBatchNumber() {
        return this.batchNumber;
    }

    public String getTableName() {
        return this.tableName;
    }
    
    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * Returns the raw field. Subclasses may override getOutputPath, but not this method.
     */
    public String getPath() {
        return this.outputPath;
    }
    
    public String getRunTimestamp() {
        return this.runTimestamp;
    }

    /**
     * The first constant holds a literal backslash followed by '0'. The second holds an actual NUL
     * character between the same delimiters.
     */
    public static final String nullMarker = "#\\0~";
    public static final String nullMarkerRaw = "#\0~";

}
