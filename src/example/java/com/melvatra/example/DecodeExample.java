/*
 * Builds a small table's messages with ReplicationPublisher, decodes them with
 * MelvatraMessageDecoder and prints what comes back. The decoder is given a MetadataStore backed
 * by an in-memory map. Decoding the metadata message first fills that store, and every later data
 * message depends on it. The run decodes an insert, an update that carries change and column masks
 * plus a before image, and a delete. It then decodes the update again with a second decoder that
 * starts empty and can find the table's metadata only through the shared store.
 */
package com.melvatra.example;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvatra.avro.decoder.MelvatraDataColumn;
import com.melvatra.avro.decoder.MelvatraDataHeaders;
import com.melvatra.avro.decoder.MelvatraDataMessage;
import com.melvatra.avro.decoder.MelvatraDataType;
import com.melvatra.avro.decoder.MelvatraMessage;
import com.melvatra.avro.decoder.MelvatraMessageDecoder;
import com.melvatra.avro.decoder.MelvatraMetadataMessage;
import com.melvatra.avro.decoder.MelvatraTableColumn;
import com.melvatra.avro.decoder.MelvatraTableLineage;
import com.melvatra.avro.decoder.MetadataStore;
import com.melvatra.stubs.ReplicationPublisher;
import com.melvatra.stubs.ReplicationPublisher.Column;

/**
 * A caller's part: a MetadataStore over a map, and a decoder reading the messages that the
 * replication server's stand-in (stubs/) publishes for a small table.
 */
public class DecodeExample {
    public static void main(String[] args) throws Exception {
        Map<String, byte[]> saved = new HashMap<>();
        // Keyed by schema id: a decoded metadata message is stored under its id, and a later
        // decoder looks it up by the id that a data message names. A key that was never saved
        // gives null from the map.
        MetadataStore store = new MetadataStore() {
            public byte[] loadMetadata(String key) {
                return saved.get(key);
            }

            public void saveMetadata(String key, byte[] metadata) {
                saved.put(key, metadata);
            }
        };
        // The columns are listed out of ordinal order, with PRICE (ordinal 3) first. The decoder
        // reports them sorted by ordinal, so ID comes first. ID is the only key column, at
        // position 1.
        ReplicationPublisher publisher = new ReplicationPublisher("orders-1",
                Map.of("server", "source-host", "task", "orders-task", "schema", "SALES", "table", "ORDERS",
                        "tableVersion", 3L, "timestamp", "2026-12-17T10:15:30.250"),
                new Column("PRICE", "NUMERIC", 0, 10, 2, true, 3, 0),
                new Column("ID", "INT4", 0, 0, 0, false, 1, 1),
                new Column("NAME", "STRING", 40, 0, 0, true, 2, 0),
                new Column("SHIP_DATE", "DATE", 0, 0, 0, true, 4, 0),
                new Column("SHIP_TIME", "TIME", 0, 0, 0, true, 5, 0),
                new Column("UPDATED", "DATETIME", 0, 0, 0, false, 6, 0));
        MelvatraMessageDecoder decoder = new MelvatraMessageDecoder(store);
        // The metadata goes first because each data message names only the schema id "orders-1",
        // and the decoder must already hold that table's metadata or be able to load it.
        print(decoder.decode(publisher.metadataMessage(Map.of("source", "example"))));

        // UPDATED carries microseconds. The DATETIME column is written as timestamp-micros, so
        // .123456 survives the round trip.
        Map<String, Object> row = Map.of("ID", 7, "NAME", "lamp", "PRICE", new BigDecimal("19.90"),
                "SHIP_DATE", LocalDate.of(2026, 12, 18), "SHIP_TIME", LocalTime.of(9, 30),
                "UPDATED", Instant.parse("2026-12-17T10:15:30.123456Z"));
        // Map.of gives an immutable map, so the changed row is a copy that differs only in PRICE
        // and UPDATED.
        Map<String, Object> changed = new HashMap<>(row);
        changed.put("PRICE", new BigDecimal("17.50"));
        changed.put("UPDATED", Instant.parse("2026-12-17T10:16:00Z"));
        // With no masks and no before image, every column comes back and each is marked not
        // changed. The before section prints nothing.
        print(decoder.decode(publisher.dataMessage(headers("INSERT", 1), null, null, row, null)));
        // The change mask marks PRICE and UPDATED, and the column mask limits the data to ID,
        // PRICE and UPDATED. The original row goes along as the before image.
        byte[] update = publisher.dataMessage(headers("UPDATE", 2), List.of("PRICE", "UPDATED"),
                List.of("ID", "PRICE", "UPDATED"), changed, row);
        print(decoder.decode(update));
        // The delete carries the changed values with no masks, and its headers mark it as the
        // transaction's last event.
        print(decoder.decode(publisher.dataMessage(headers("DELETE", 3), null, null, changed, null)));

        System.out.println("The update again, by a new decoder that loads the metadata from the store:");
        // A fresh decoder holds no metadata of its own, so this decode works only because the
        // first decoder saved it into the shared store. With an empty store it would fail with
        // NO_METADATA_FOUND_IN_METADATA_STORE.
        print(new MelvatraMessageDecoder(store).decode(update));
    }

    /**
     * Gives each event its own header values. For event 2 the change sequence is
     * "20261217101500000002", the timestamp "2026-12-17T10:16:02" and the position "log:1002".
     * Only event 3 is flagged as the transaction's last.
     */
    private static Map<String, Object> headers(String operation, long event) {
        return Map.of("operation", operation, "changeSequence", "2026121710150000000" + event,
                "timestamp", "2026-12-17T10:16:0" + event, "streamPosition", "log:" + (1000 + event),
                "transactionId", "tx-42", "transactionEventCounter", event, "transactionLastEvent", event == 3);
    }

    /**
     * Anything that isn't a metadata message is cast to a data message, so a message of any other
     * subclass would throw ClassCastException here.
     */
    private static void print(MelvatraMessage message) {
        if (message instanceof MelvatraMetadataMessage) {
            MelvatraMetadataMessage metadata = (MelvatraMetadataMessage) message;
            MelvatraTableLineage lineage = metadata.getLineage();
            System.out.printf("METADATA %s: %s.%s version %d, task %s on %s, %s; envelope headers %s%n",
                    metadata.getSchemaId(), lineage.getSchemaName(), lineage.getTableName(), lineage.getTableVersion(),
                    lineage.getTaskName(), lineage.getServer(), lineage.getTimestamp(), metadata.getHeaders());
            for (MelvatraTableColumn column : metadata.getTableColumns()) {
                MelvatraDataType type = column.getDataType();
                // Prints the source type next to the Avro type the decoder chose for it. A primary
                // key position of 0 marks a column outside the key.
                System.out.printf("  %d %s %s length %d precision %d scale %d%s, Avro %s, key position %d%n",
                        column.getOrdinal(), column.getName(), type.getValueType(), type.getLength(), type.getPrecision(),
                        type.getScale(), type.isNullable() ? " nullable" : "", column.getValueType(), column.getPrimaryKeyPosition());
            }
        } else {
            MelvatraDataMessage data = (MelvatraDataMessage) message;
            MelvatraDataHeaders headers = data.getDataHeaders();
            // The conditional unboxes the last-event Boolean, so this expects the headers to carry
            // it.
            System.out.printf("%s on %s: sequence %s at %s, position %s, transaction %s event %d%s%n",
                    headers.getOperation(), data.getLineage().getTableName(), headers.getChangeSequence(), headers.getTimestamp(),
                    headers.getStreamPosition(), headers.getTransactionId(), headers.getTransactionEventCounter(),
                    headers.getTransactionLastEvent() ? " (last)" : "");
            print("  data:", data.getDataColumns());
            print("  before:", data.getBeforeDataColumns());
        }
    }

    /**
     * Returns quietly on null, which is what a message without a before image gives.
     */
    private static void print(String title, MelvatraDataColumn[] columns) {
        if (columns == null) {
            return;
        }
        System.out.println(title);
        for (MelvatraDataColumn column : columns) {
            Object value = column.getData();
            // The class name shows the conversion the decoder applied, such as BigDecimal for
            // PRICE, LocalDate for SHIP_DATE or Instant for UPDATED.
            System.out.printf("    %s = %s (%s)%s%n", column.getMelvatraTableColumn().getName(), value,
                    value == null ? "null" : value.getClass().getSimpleName(), column.isChanged() ? " changed" : "");
        }
    }
}
