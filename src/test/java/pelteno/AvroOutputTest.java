/*
 * Exercises AvroOutput by writing pipe-separated records to files in a temporary directory and
 * reading them back with Avro's generic reader. All tests share the process-wide settings from
 * Log.getConfig and set properties on them directly. restoreSettings resets only the null marker
 * after each test. The meta.<table> keys a test sets stay for the rest of the run, so each test
 * uses its own table name.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroOutputTest {
    @TempDir
    Path dir;
    /**
     * This is the same Keys object AvroOutput reads, so setProperty here changes its behaviour for
     * every later test.
     */
    Keys cfg = Log.getConfig();

    /**
     * Columns come as name and type pairs; an odd count throws at columns[i + 1].
     */
    static TableDef table(String name, String... columns) {
        TableDef table = new TableDef(name);
        for (int i = 0; i < columns.length; i += 2) table.columns.add(new ColumnDef(columns[i], columns[i + 1]));
        return table;
    }

    AvroOutput output(TableDef table) {
        // The file is named after the table, so both writes within one test go to the same path.
        return new AvroOutput(cfg, table, null, dir.resolve(table.getName() + ".avro").toString());
    }

    /** Writes the records to the table's file and reads them back. */
    List<GenericRecord> write(TableDef table, String... records) throws Exception {
        AvroOutput out = output(table);
        for (String record : records) out.writeRecord(record);
        out.close();
        // The file is read back only after close.
        return read(out);
    }

    static List<GenericRecord> read(AvroOutput out) throws Exception {
        List<GenericRecord> records = new ArrayList<>();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(new File(out.getOutputPath()), new GenericDatumReader<>())) {
            reader.forEach(records::add);
        }
        return records;
    }

    static String text(GenericRecord record, String field) {
        Object value = record.get(field);
        return value == null ? null : value.toString();
    }

    @AfterEach
    void restoreSettings() {
        // A test that turns the marker off would otherwise leak that into the tests that follow.
        cfg.setProperty("output.avro.null_marker", "y");
    }

    @Test
    void writesRecordsWithSequenceNumbersPerBatch() throws Exception {
        cfg.setProperty("meta.orders.pkey", "order_id");
        // These meta.orders keys feed getPrimaryKey and hasStorageInfo checked below.
        cfg.setProperty("meta.orders.storage", "s3://bucket/orders");
        TableDef orders = table("orders", "order_id", "INT", "item", "VARCHAR");
        AvroOutput out = new AvroOutput(cfg, orders, "crm.sales.orders", dir.resolve("orders.avro").toString());
        out.startBatch(7, null);
        out.writeRecord("orders|I|1|pen");
        out.writeRecord("orders|U|2|ink");
        out.startBatch(8, null);
        // Splitter keeps the trailing empty field, so item is an empty string rather than missing.
        out.writeRecord("orders|D|3|");
        out.close();

        List<GenericRecord> records = read(out);
        assertEquals(3, records.size());
        assertEquals("I", text(records.get(0), "op_"));
        assertEquals("1", text(records.get(0), "order_id"));
        assertEquals("pen", text(records.get(0), "item"));
        // seq_no_ counts within a batch: the second record of batch 7 gets 2.
        assertEquals("2", text(records.get(1), "seq_no_"));
        assertEquals("D", text(records.get(2), "op_"));
        assertEquals("", text(records.get(2), "item"));
        // The first record after startBatch(8) starts again at 1.
        assertEquals("1", text(records.get(2), "seq_no_"));
        // The batch number is the one from the last startBatch call.
        assertEquals(8, out.getBatchNumber());
        assertEquals("order_id", out.getPrimaryKey());
        assertTrue(out.hasStorageInfo());
        assertSame(orders, out.getTable());
        // The dotted name splits from the right: crm.sales.orders gives crm, sales and orders.
        assertEquals("crm", out.getCatalogName());
        assertEquals("sales", out.getSchemaName());
        assertEquals("orders", out.getOwnerName());
    }

    @Test
    void nullMarkerDecidesWhatBecomesNull() throws Exception {
        TableDef notes = table("notes", "a", "VARCHAR", "b", "VARCHAR");
        // With the marker set to y, the literal *NULL* becomes null and an empty field stays
        // empty.
        GenericRecord on = write(notes, "notes|I|*NULL*|").get(0);
        assertNull(on.get("a"));
        assertEquals("", text(on, "b"));

        // Any value other than y, in any case, turns the marker off. Then *NULL* is kept as text
        // and the empty field becomes null.
        cfg.setProperty("output.avro.null_marker", "N");
        GenericRecord off = write(notes, "notes|I|*NULL*|").get(0);
        assertEquals("*NULL*", text(off, "a"));
        assertNull(off.get("b"));
    }

    @Test
    void hexBinaryValuesBecomeBytes() throws Exception {
        // Type names match regardless of case, as varbinary shows.
        TableDef blobs = table("blobs", "a", "BLOB", "b", "varbinary", "c", "BINARY");
        // 0x0A1b gives bytes 10 and 27; the Java literal \\xff is the text \xff, which gives -1. A
        // bare 00 gives 0, so the 0x or \x prefix is optional.
        GenericRecord record = write(blobs, "blobs|I|0x0A1b|\\xff|00").get(0);
        assertArrayEquals(new byte[]{10, 27}, ((ByteBuffer) record.get("a")).array());
        assertArrayEquals(new byte[]{-1}, ((ByteBuffer) record.get("b")).array());
        assertArrayEquals(new byte[]{0}, ((ByteBuffer) record.get("c")).array());

        // An odd number of hex digits and a non-hex digit both fail with a WriteException.
        for (String bad : new String[]{"0xABC", "0xZZ"}) {
            AvroOutput out = output(blobs);
            WriteException x = assertThrows(WriteException.class, () -> out.writeRecord("blobs|I|" + bad + "|00|00"));
            assertTrue(x.getMessage().startsWith("Error(SAF87)"), x.getMessage());
            out.close();
        }
    }

    @Test
    void escapedPipesAndNewlinesAreUnescaped() throws Exception {
        // The record text is x\|y and one\ntwo\\. Splitter does not split at \|, and the writer
        // then turns \| into |, \n into a newline and \\ into one backslash.
        GenericRecord record = write(table("esc", "a", "VARCHAR", "b", "VARCHAR"), "esc|I|x\\|y|one\\ntwo\\\\").get(0);
        assertEquals("x|y", text(record, "a"));
        assertEquals("one\ntwo\\", text(record, "b"));
    }

    @Test
    void effectiveDateOnlyWhenTheTableSaysSo() throws Exception {
        // The Y is read case-insensitively by Log.hasEffDate. It makes the field after the last
        // column into an eff_dt value.
        cfg.setProperty("meta.dated.eff_dt", "Y");
        GenericRecord dated = write(table("dated", "a", "INT"), "dated|I|1|2024-05-01").get(0);
        assertEquals("2024-05-01", text(dated, "eff_dt"));
        assertEquals("1", text(dated, "seq_no_"));

        GenericRecord plain = write(table("plain", "a", "INT"), "plain|I|1").get(0);
        // Without the setting, the schema has no eff_dt field at all.
        assertFalse(plain.getSchema().getFields().stream().anyMatch(f -> f.name().equals("eff_dt")));
    }

    @Test
    void closeWithoutRecordsLeavesJustTheSchemaAndDeleteRemovesIt() throws Exception {
        AvroOutput out = output(table("empty", "a", "INT"));
        // Closing with no records still writes the file header, whose schema is named after the
        // table's record name.
        out.close();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(new File(out.getOutputPath()), new GenericDatumReader<>())) {
            assertEquals("empty", reader.getSchema().getName());
            assertFalse(reader.hasNext());
        }
        out.deleteOutput();
        assertFalse(new File(out.getOutputPath()).exists());
    }

    @Test
    void columnNamesThatSanitizeAlikeStayApart() throws Exception {
        // a b and a-b both become a_b, so the second takes a_b_2. A column named seq_no_ clashes
        // with the reserved field and becomes seq_no__2, while seq_no_ itself holds the sequence
        // number 1.
        GenericRecord record = write(table("twins", "a b", "VARCHAR", "a-b", "VARCHAR", "seq_no_", "INT"), "twins|I|1|2|3").get(0);
        assertEquals("1", text(record, "a_b"));
        assertEquals("2", text(record, "a_b_2"));
        assertEquals("3", text(record, "seq_no__2"));
        assertEquals("1", text(record, "seq_no_"));
    }
}
