/*
 * Writes delimited change records for one table into an Avro data file, one Avro record per input
 * line. The constructor looks up the table's primary key and storage info. The schema and writer
 * are created only on the first writeRecord, or on close if nothing was written. The schema has
 * op_, one nullable field per table column (bytes for binary types, string otherwise), an optional
 * eff_dt and seq_no_, and writeRecord fills them in that order. startBatch resets the per-batch
 * sequence counter that feeds seq_no_.
 */
package pelteno;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

public class AvroOutput extends OutputTarget {
    /**
     * A null writer means no file is open; isOpen, writeRecord and close all decide on this.
     */
    DataFileWriter avroWriter = null;
    Schema schema;
    TableDef table;
    String primaryKey;
    String storageInfo;
    /**
     * Starts at 1 for each batch and is written as seq_no_ before being incremented, so records in
     * a batch are numbered 1, 2, 3, and so on.
     */
    int sequenceNo = 1;
    /**
     * Filled only by buildSchemaJson, so it is valid only after openWriter has run. writeRecord
     * reads it by position, pairing the n-th name with the n-th column.
     */
    private List fieldNames;
    
    /**
     * If the metadata has no entry for the table, an error is logged and primaryKey stays null.
     * The storage info is still looked up either way.
     */
    public AvroOutput(Keys cfg, TableDef table, String sourceName, String outputPath) {
        this.table = table;
        this.tableName = table.getName();
        this.sourceName = sourceName;
        this.runTimestamp = Config.getRunTimestamp();
        this.outputPath = outputPath;
        MetaLookup mtl = new MetaLookup(cfg);
        Map entry = mtl.getTableEntry(tableName);
        if (entry == null) Log.log(0, "Error(STF70): Entry for table " + tableName + " not found");
        if ((entry != null) && (entry.get("pkey") != null)) primaryKey = (String) entry.get("pkey");
        storageInfo = mtl.getStorageInfo(tableName);
    }
    
    public boolean isOpen() {
        return (this.avroWriter != null);
    }

    public void startBatch(int number, String timestamp) {
        this.batchNumber = number;
        this.sequenceNo = 1;
    }

    public void writeRecord(String record) {
        String[] fields = Splitter.split(record);
        boolean hasAudit = Log.hasEffDate(table);
        if (!isOpen()) openWriter();
        GenericRecord avroRec = new GenericData.Record(schema);
        // Field 0 is not read. Field 1 is the operation and column values start at field 2, hence
        // fieldIndex - 2 as the name index.
        avroRec.put("op_", fields[1]);
        int fieldIndex = 2;
        // The null-marker setting defaults to "y". When it is on, only a field equal to "*NULL*"
        // becomes null, and an empty field is kept as an empty value. When it is off, an empty
        // field becomes null.
        boolean hasNull = (Log.getConfig().get(Keys.OUTPUT_CATEGORY, Keys.OUTPUT_GROUP, Keys.NULL_MARKER, "y").toLowerCase().equals("y"));
        String nullVal = hasNull ? "*NULL*" : "";
        Iterator iter = table.columns.iterator();

        while (iter.hasNext()) {
            ColumnDef column = (ColumnDef) iter.next();
            String name = ((String) fieldNames.get(fieldIndex - 2));
            if (!hasNull && (fields[fieldIndex].length() == 0)) avroRec.put(name, null);
            else if (hasNull && (fields[fieldIndex] != null) && fields[fieldIndex].equals(nullVal)) avroRec.put(name, null);
            else {
                // Binary columns are decoded from hex. A decode failure is rethrown with the
                // table, column, field index and sequence number added to the message.
                if (isBinary(column)) {
                    try {
                        avroRec.put(name, toBytes(fields[fieldIndex]));
                    } catch (WriteException x) {
                        throw new WriteException("Error(SAF87): invalid binary value for " + table.getName() + "." + column.name
                                + " (field " + fieldIndex + ", seq " + sequenceNo + "): " + x.getMessage(), x);
                    }
                } else {
                    avroRec.put(name, unescape(fields[fieldIndex], column.type));
                }
            }
            fieldIndex++;
        }

        // eff_dt is taken from the field after the last column. For a table with 3 columns, those
        // columns are fields 2 to 4 and eff_dt is field 5.
        if (hasAudit) avroRec.put("eff_dt", fields[fieldIndex++]);
        avroRec.put("seq_no_", "" + this.sequenceNo);
        this.sequenceNo++;

        try {
            avroWriter.append(avroRec);
        } catch (Exception x) {
            x.printStackTrace();
            throw new WriteException("Error(SAF107): Error writing avro file " + getOutputPath() + " - " + x);
        }
    }
    
    /**
     * Opens the writer first when none is open, so closing an output that received no records
     * still creates a file holding only the schema header. The field is then cleared, so a later
     * writeRecord would call openWriter again on the same path.
     */
    public void close() {
        if (!isOpen()) openWriter();

        if (avroWriter != null) {
            try {
                avroWriter.close();
            } catch (Exception x) {
                x.printStackTrace();
                throw new WriteException("error 117");
            }
        }
        avroWriter = null;
    }
    
    public String getPrimaryKey() {
        return primaryKey;
    }

    private void openWriter() {
        // buildSchemaJson also sets fieldNames, so this call must come before writeRecord looks up
        // any names.
        this.schema = new Schema.Parser().parse(buildSchemaJson());
        File file = new File(getOutputPath());
        GenericDatumWriter datumWriter = new GenericDatumWriter(schema);
        avroWriter = new DataFileWriter(datumWriter);
        
        try {
            avroWriter.create(schema, file);
        } catch (Exception x) {
            x.printStackTrace();
            throw new WriteException("error 64");
        }
    }

    /** Parses a '0x…' / '\x…' / plain-hex string into bytes, or {@code null} for a null value. */
    protected ByteBuffer toBytes(String s) {
        // For example, "0x0aFF" loses its prefix and becomes the two bytes 0x0A and 0xFF. A value
        // with no prefix is decoded as it stands.
        if (s == null) return null;
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        else if (s.startsWith("\\x") || s.startsWith("\\X")) s = s.substring(2);
        return ByteBuffer.wrap(decodeHex(s));
    }

    /** Hex decoder. Refuses odd-length / non-hex input rather than truncating. */
    static byte[] decodeHex(String h) {
        int len = h.length();
        // An odd length such as "abc" (length 3) is rejected. An empty string passes and gives a
        // zero-length array.
        if ((len & 1) != 0) {
            Log.log(0, "Error(SAF238): odd-length hex binary value (len=" + len + "); refusing to decode to avoid silent truncation");
            throw new WriteException("Error(SAF238): odd-length hex binary value (len=" + len + "); refusing to decode to avoid silent truncation");
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = hexDigit(h.charAt(i)), lo = hexDigit(h.charAt(i + 1));
            if (hi < 0 || lo < 0) {
                int bad = (hi < 0) ? i : i + 1;
                Log.log(0, "Error(SAF239): invalid hex character '" + h.charAt(bad) + "' at position " + bad + " in binary value");
                throw new WriteException("Error(SAF239): invalid hex character '" + h.charAt(bad) + "' at position " + bad + " in binary value");
            }
            // For the digit pair "aF": hi = 10 and lo = 15, and (10 << 4) + 15 = 175, stored as
            // the byte 0xAF.
            out[i / 2] = (byte) ((hi << 4) + lo);
        }
        return out;
    }

    /** Returns 0-15 for a hex digit, or -1 for anything else (so the caller can reject it). */
    private static int hexDigit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Maps a hex digit to 0-15 by range comparisons alone. Unlike hexDigit it does no validation,
     * so the caller must pass a real hex digit.
     */
    public static byte hexNibble(char c) {
        if (c <= '9') return (byte)((c - '0') & 0xFF);
        else if (c <= 'F') return (byte)((c - 'A' + 10) & 0xFF);
        else return (byte)((c - 'a' + 10) & 0xFF);
    }

    /**
     * Builds the record schema as JSON text. For columns id and data (BLOB) with an audit date,
     * the result is a record whose fields are op_, id ["null","string"], data ["null","bytes"],
     * eff_dt and seq_no_. The record header is inserted at position 0 only after the field list is
     * built.
     */
    private String buildSchemaJson() {
        boolean hasAudit = Log.hasEffDate(table);
        StringBuilder out = new StringBuilder();
        out.append("{\"name\": \"op_\", \"type\": \"string\"}");
        List columns = table.columns;
        // Side effect: this sets the names that writeRecord later uses by position.
        this.fieldNames = toFieldNames(table);
        int index = 0;
        Iterator iter = columns.iterator();
        
        while(iter.hasNext()) {
            ColumnDef column = (ColumnDef) iter.next();
            // op_ is already in the buffer, so the length is never zero here and every column gets
            // a leading comma.
            if (out.length() > 0) out.append(",");
            String colType = isBinary(column) ? "bytes" : "string";
            out.append("{\"name\": \"" + ((String) fieldNames.get(index++)) + "\", \"type\": [\"null\", \"" + colType + "\"]}");
        }

        out.insert(0, "{\"type\":\"record\",\"name\": \"" + sanitizeName(table.getRecordName()) + "\"," + "\"fields\": [");
        if (hasAudit) {
            out.append(",");
            out.append("{\"name\": \"eff_dt\", \"type\": \"string\"}");
        }
        
        out.append(",");
        out.append("{\"name\": \"seq_no_\", \"type\": \"string\"}");
        out.append("]}");
        return out.toString();
    }

    // keeps only letters, digits and '_', prefixing 'f' when the name starts with a digit
    public static String sanitizeName(String name) {
        // Examples: "order-id" becomes "order_id", "2nd" becomes "f2nd", and null or "" becomes
        // "_".
        if ((name == null) || name.isEmpty()) return "_";
        StringBuilder out = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            out.append(ok ? c : '_');
        }
        if (out.charAt(0) >= '0' && out.charAt(0) <= '9') out.insert(0, 'f');
        return out.toString();
    }

    /**
     * Sanitizes each column name in column order, then lets ListUtil.orderFields, given the table
     * name, decide the final list. Both the schema and writeRecord take names from this list by
     * position.
     */
    public static List toFieldNames(TableDef table) {
        List out = new ArrayList(table.columns.size());
        Iterator iter = table.columns.iterator();
        while(iter.hasNext()) out.add(sanitizeName(((ColumnDef) iter.next()).name));
        return ListUtil.orderFields(out, table.getName());
    }

    /**
     * The type check ignores case. "longblob" is binary because it contains BLOB, but
     * "varbinary(16)" is not, because it is not exactly equal to VARBINARY.
     */
    protected boolean isBinary(ColumnDef col) {
        String t = col.type.toUpperCase();
        return t.equals("VARBINARY") || t.equals("BINARY") || t.equals("BYTEA") || t.contains("BLOB");
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    public String getSchemaName() {
        // The name parts come from sourceName when it is set, and from tableName otherwise. Index
        // 1 is used as the schema, index 0 as the catalog and index 2 as the owner.
        String[] names = sourceName == null ? Config.resolveName(tableName) : Config.resolveName(sourceName);
        return names[1];
    }

    public String getCatalogName() {
        String[] names = sourceName == null ? Config.resolveName(tableName) : Config.resolveName(sourceName);
        return names[0];
    }
    
    @Override
    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public String getSourceName() {
        return this.sourceName;
    }

    @Override
    public void deleteOutput() {
        new File(getOutputPath()).delete();
    }
    
    @Override
    public TableDef getTable() {
        return table;
    }
    
    @Override
    public String getOwnerName() {
        String[] names = sourceName == null ? Config.resolveName(tableName) : Config.resolveName(sourceName);
        return names[2];
    }
    
    @Override
    public boolean hasStorageInfo() {
        return MetaLookup.hasStorage(this.storageInfo);
    }
    
    public String unescape(String source, String type) {
        // handles only these escape sequences: \| \' \\ \r \n \t
        if (source.indexOf('\\') == -1) return source;
        // Each escape pair collapses to one character, and the index then moves past that
        // character, so a following backslash is not read again. For example, the characters a, \,
        // \, n give a, \, n, not a newline. Unknown escapes such as \x and a trailing lone
        // backslash are left as they are.
        StringBuilder buf = new StringBuilder(source);
        for (int i = 0; i < buf.length() - 1; i++) {
            if (buf.charAt(i) == '\\') {
                char c2 = buf.charAt(i + 1);
                if (c2 == '|') buf.deleteCharAt(i);
                else if (c2 == '\'') buf.deleteCharAt(i);
                else if (c2 == '\\') buf.deleteCharAt(i);
                else if (c2 == 'r') {buf.setCharAt(i, '\r'); buf.deleteCharAt(i + 1);}
                else if (c2 == 'n') {buf.setCharAt(i, '\n'); buf.deleteCharAt(i + 1);}
                else if (c2 == 't') {buf.setCharAt(i, '\t'); buf.deleteCharAt(i + 1);}
            }
        }
        return buf.toString(); 
    }
    
}
