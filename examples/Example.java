/*
 * Reads pipe-separated customer records from a text file and writes them all to one Avro file for
 * a five-column customers table, then records the write as a row in a MariaDB batch table. The
 * batch id is one more than the largest id already in that table, and it is passed to both the
 * Avro output and the final insert. The Avro file name comes from the first record through a
 * NameTemplate. The insert comes only after the Avro file is closed, so an exception while writing
 * leaves no batch row behind.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import pelteno.AppInfo;
import pelteno.AvroOutput;
import pelteno.ColumnDef;
import pelteno.Log;
import pelteno.MariaDbConnector;
import pelteno.NameTemplate;
import pelteno.Splitter;
import pelteno.TableDef;

/**
 * Writes examples/customers.txt to an Avro file and records the batch in MariaDB. Run from the
 * project root after the build: java -cp target/ingest-xl.jar examples/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AppInfo info = AppInfo.getInstance();
        System.out.println(AppInfo.displayName + " " + info.getVersion() + " build " + info.getBuild());

        TableDef table = new TableDef("customers");
        table.columns.add(new ColumnDef("cust_id", "INT"));
        table.columns.add(new ColumnDef("cust_code", "VARCHAR"));
        table.columns.add(new ColumnDef("cust_date", "DATETIME"));
        table.columns.add(new ColumnDef("badge", "BLOB"));
        table.columns.add(new ColumnDef("address", "VARCHAR"));
        // Each line is one record that starts with the table name and the operation, followed by
        // the column values in column order.
        List<String> records = Files.readAllLines(Path.of("examples/customers.txt"));

        MariaDbConnector db = new MariaDbConnector();
        db.configure("mariadb");
        db.createTableIfMissing("ingest_batches", "create table {s}ingest_batches (batch_id bigint primary key, "
                + "table_name varchar(128), output_path varchar(512), row_count int, created_at timestamp null)");
        // queryMaxId gives 0 on an empty table, so the first batch is 1.
        long batch = db.queryMaxId("select max(batch_id) from {s}ingest_batches") + 1;

        NameTemplate template = new NameTemplate("@1(%8i)-@3(%y%M%d)-@2(%3s).avro");
        // Key N reads field N + 1 of the split record, so @1, @2 and @3 take the cust_id,
        // cust_code and cust_date values. For customers|I|42|ABCDE|2024-05-01 08:00:00 the name is
        // 00000042-20240501-ABC.avro. An empty file makes records.get(0) throw.
        String path = "target/customers-" + template.formatRow(Splitter.split(records.get(0)));

        // The dotted name splits from the right into catalog crm, schema sales and owner
        // customers, the three names printed below.
        AvroOutput output = new AvroOutput(Log.getConfig(), table, "crm.sales.customers", path);
        output.startBatch((int) batch, output.getRunTimestamp());
        for (String record : records) output.writeRecord(record);
        output.close();
        System.out.println("Wrote " + records.size() + " records to " + path);
        System.out.println("Primary key " + output.getPrimaryKey() + "; catalog " + output.getCatalogName()
                + ", schema " + output.getSchemaName() + ", owner " + output.getOwnerName());

        // The five values follow the column order of the create statement above.
        db.executeUpdate("insert into {s}ingest_batches values (?, ?, ?, ?, ?)",
                new Object[]{batch, table.getName(), path, records.size(), new Timestamp(System.currentTimeMillis())});
        db.disconnect();
        System.out.println("Recorded batch " + batch);
    }
}
