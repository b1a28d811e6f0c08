/*
 * Encodes messages for a nine-column table with ReplicationPublisher, decodes them with
 * MelvatraMessageDecoder over a map-backed MetadataStore, and checks the results. The tests cover
 * metadata parsing, typed data values and masks, saving to and loading from the store, and the
 * exception code for each kind of bad input or store failure. JUnit 5 builds a new instance for
 * each test method, so every test starts with an empty store and an unmodified publisher. Tests
 * that decode data messages must decode the metadata first, or fill the store, under the same
 * schema id.
 */
package com.melvatra.avro.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.melvatra.stubs.ReplicationPublisher;
import com.melvatra.stubs.ReplicationPublisher.Column;

class MelvatraMessageDecoderTest {
    /**
     * This map starts empty in every test. The missing-metadata case and the load-from-store case
     * depend on that.
     */
    private final Map<String, byte[]> saved = new HashMap<>();
    private final MetadataStore store = new MetadataStore() {
        public byte[] loadMetadata(String key) {
            return saved.get(key);
        }

        public void saveMetadata(String key, byte[] metadata) {
            saved.put(key, metadata);
        }
    };
    // Listed out of ordinal order; nine columns, so masks take two bytes.
    private final ReplicationPublisher publisher = publisher("2026-12-17T10:15:30.250");
    /**
     * NAME is left out, so it is encoded as null. QTY is a Long to match the INT8 column's long
     * encoding, and WEIGHT is a double for REAL8.
     */
    private final Map<String, Object> row = Map.of("ID", 7, "PRICE", new BigDecimal("17.50"),
            "SHIP_DATE", LocalDate.of(2026, 12, 18), "SHIP_TIME", LocalTime.of(9, 30),
            "UPDATED", Instant.parse("2026-12-17T10:16:00.123456Z"), "QTY", 3L, "WEIGHT", 1.5, "NOTE", "fragile");

    /**
     * The lineage timestamp is a parameter so that one test can pass text that won't parse.
     */
    private static ReplicationPublisher publisher(String lineageTimestamp) {
        return new ReplicationPublisher("orders-1",
                Map.of("server", "source-host", "task", "orders-task", "schema", "SALES", "table", "ORDERS",
                        "tableVersion", 3L, "timestamp", lineageTimestamp),
                new Column("PRICE", "NUMERIC", 0, 10, 2, true, 3, 0),
                new Column("ID", "INT4", 0, 0, 0, false, 1, 1),
                new Column("NAME", "STRING", 40, 0, 0, true, 2, 0),
                new Column("SHIP_DATE", "DATE", 0, 0, 0, true, 4, 0),
                new Column("SHIP_TIME", "TIME", 0, 0, 0, true, 5, 0),
                new Column("UPDATED", "DATETIME", 0, 0, 0, false, 6, 0),
                new Column("QTY", "INT8", 0, 0, 0, false, 7, 0),
                new Column("WEIGHT", "REAL8", 0, 0, 0, false, 8, 0),
                new Column("NOTE", "STRING", 200, 0, 0, true, 9, 0));
    }

    /**
     * The counter is a Long because the headers record holds it as an Avro long.
     */
    private static Map<String, Object> headers(String operation) {
        return Map.of("operation", operation, "changeSequence", "20261217101600000002", "timestamp", "2026-12-17T10:16:00",
                "streamPosition", "log:1002", "transactionId", "tx-42", "transactionEventCounter", 2L, "transactionLastEvent", true);
    }

    /**
     * Sends no masks and no before image, so all nine columns come back and the before columns are
     * null.
     */
    private byte[] insert() throws Exception {
        return publisher.dataMessage(headers("INSERT"), null, null, row, null);
    }

    /**
     * Turns an array into a list of one property, so a whole column list can be compared in one
     * assertEquals.
     */
    private static <T> List<Object> each(T[] items, Function<T, Object> get) {
        return Arrays.stream(items).map(get).collect(Collectors.toList());
    }

    /**
     * Returns the exception so a caller can also check its message text, as the missing-metadata
     * case does.
     */
    private static MelvatraDecoderException assertFails(MelvatraDecoderExceptionCode code, Executable executable) {
        MelvatraDecoderException exception = assertThrows(MelvatraDecoderException.class, executable);
        assertEquals(code, exception.getCode());
        return exception;
    }

    @Test
    void decodesMetadataMessage() throws Exception {
        byte[] bytes = publisher.metadataMessage(Map.of("source", "test"));
        // A metadata message decodes on a fresh decoder, since it carries its own schema inline.
        MelvatraMetadataMessage message = (MelvatraMetadataMessage) new MelvatraMessageDecoder(store).decode(bytes);

        assertEquals("orders-1", message.getSchemaId());
        MelvatraTableLineage lineage = message.getLineage();
        assertEquals(List.of("source-host", "orders-task", "SALES", "ORDERS", 3L), List.of(lineage.getServer(),
                lineage.getTaskName(), lineage.getSchemaName(), lineage.getTableName(), lineage.getTableVersion()));
        // The lineage text "2026-12-17T10:15:30.250" is read as local time in the system default
        // zone, so the expected Date is built the same way and the check holds in any zone.
        assertEquals(Date.from(LocalDateTime.of(2026, 12, 17, 10, 15, 30, 250_000_000).atZone(ZoneId.systemDefault()).toInstant()),
                lineage.getTimestamp());
        // The data schema's "data" record has one field per table column: nine here.
        assertEquals(9, new Schema.Parser().parse(message.getDataSchema()).getField("data").schema().getFields().size());

        MelvatraTableColumn[] columns = message.getTableColumns();
        // Ordinal order, although the publisher lists PRICE first.
        assertEquals(List.of("ID", "NAME", "PRICE", "SHIP_DATE", "SHIP_TIME", "UPDATED", "QTY", "WEIGHT", "NOTE"),
                each(columns, MelvatraTableColumn::getName));
        // NUMERIC is carried as decimal-on-bytes, so it reports BYTES. DATE and TIME report INT32,
        // and DATETIME and INT8 report INT64.
        assertEquals(List.of(MelvatraAvroValueType.INT32, MelvatraAvroValueType.STRING, MelvatraAvroValueType.BYTES,
                MelvatraAvroValueType.INT32, MelvatraAvroValueType.INT32, MelvatraAvroValueType.INT64,
                MelvatraAvroValueType.INT64, MelvatraAvroValueType.DOUBLE, MelvatraAvroValueType.STRING),
                each(columns, MelvatraTableColumn::getValueType));
        assertEquals(List.of(1, 0, 0, 0, 0, 0, 0, 0, 0), each(columns, MelvatraTableColumn::getPrimaryKeyPosition));
        // Index 2 is PRICE because the columns are in ordinal order.
        MelvatraDataType price = columns[2].getDataType();
        assertEquals(List.of(MelvatraDataValueType.NUMERIC, 0, 10, 2, true),
                List.of(price.getValueType(), price.getLength(), price.getPrecision(), price.getScale(), price.isNullable()));
        assertEquals(List.of(false, true, true, true, true, false, false, false, true),
                each(columns, column -> column.getDataType().isNullable()));

        // Assigned as a caller would: a header value that isn't a String throws here.
        String source = message.getHeaders().get("source");
        assertEquals("test", source);
        // The decoder saves the whole envelope bytes under the schema id, not just the inner
        // record.
        assertArrayEquals(bytes, saved.get("orders-1"));
    }

    @Test
    void decodesDataMessageAfterItsMetadata() throws Exception {
        MelvatraMessageDecoder decoder = new MelvatraMessageDecoder(store);
        // Without this the data message below would have no metadata to decode against.
        decoder.decode(publisher.metadataMessage(null));
        Map<String, Object> before = new HashMap<>(row);
        before.put("PRICE", new BigDecimal("19.90"));
        // The column mask leaves out QTY and WEIGHT, so seven columns come back. The change mask
        // marks PRICE and NOTE.
        MelvatraDataMessage message = (MelvatraDataMessage) decoder.decode(publisher.dataMessage(headers("UPDATE"),
                List.of("PRICE", "NOTE"), List.of("ID", "NAME", "PRICE", "SHIP_DATE", "SHIP_TIME", "UPDATED", "NOTE"), row, before));

        MelvatraDataHeaders headers = message.getDataHeaders();
        assertEquals(List.of(MelvatraDataOperation.UPDATE, "20261217101600000002", "2026-12-17T10:16:00", "log:1002", "tx-42", 2L, true),
                List.of(headers.getOperation(), headers.getChangeSequence(), headers.getTimestamp(), headers.getStreamPosition(),
                        headers.getTransactionId(), headers.getTransactionEventCounter(), headers.getTransactionLastEvent()));
        assertEquals("ORDERS", message.getLineage().getTableName());

        MelvatraDataColumn[] columns = message.getDataColumns();
        assertEquals(List.of("ID", "NAME", "PRICE", "SHIP_DATE", "SHIP_TIME", "UPDATED", "NOTE"),
                each(columns, column -> column.getMelvatraTableColumn().getName()));
        // NAME is null because the row has no NAME entry. NOTE is left out of this list and
        // checked on its own.
        assertEquals(Arrays.asList(7, null, new BigDecimal("17.50"), LocalDate.of(2026, 12, 18), LocalTime.of(9, 30),
                Instant.parse("2026-12-17T10:16:00.123456Z")), each(columns, MelvatraDataColumn::getData).subList(0, 6));
        // Compared through toString, so the check holds whether the value is a String or Avro's
        // Utf8.
        assertEquals("fragile", columns[6].getData().toString());
        // The flags line up with the included columns only: PRICE at index 2 and NOTE at index 6.
        assertEquals(List.of(false, false, true, false, false, false, true), each(columns, MelvatraDataColumn::isChanged));
        // The before image keeps the old price 19.90, while the data holds 17.50.
        assertEquals(new BigDecimal("19.90"), message.getBeforeDataColumns()[2].getData());
    }

    @Test
    void newDecoderLoadsMetadataFromStore() throws Exception {
        new MelvatraMessageDecoder(store).decode(publisher.metadataMessage(null));
        // A second decoder with no state of its own finds the metadata that the first decoder
        // saved into the shared store.
        MelvatraDataMessage message = (MelvatraDataMessage) new MelvatraMessageDecoder(store).decode(insert());
        assertEquals("ORDERS", message.getLineage().getTableName());
        assertEquals(9, message.getDataColumns().length);
        assertNull(message.getBeforeDataColumns());
    }

    @Test
    void reportsVersion() {
        // getVersion is static, so no decoder or store is needed.
        assertEquals("2024.5.0.563", MelvatraMessageDecoder.getVersion());
    }

    @Test
    void refusesBadMessages() throws Exception {
        MelvatraMessageDecoder decoder = new MelvatraMessageDecoder(store);
        byte[] metadata = publisher.metadataMessage(null);
        assertFails(MelvatraDecoderExceptionCode.BAD_INPUT_MESSAGE, () -> decoder.decode(new byte[0]));
        // Only the first ten bytes of a valid envelope remain, which makes the input unreadable.
        assertFails(MelvatraDecoderExceptionCode.BAD_INPUT_MESSAGE, () -> decoder.decode(Arrays.copyOf(metadata, 10)));
        // "XX" is neither "MD" nor "DT", the types the publisher writes for metadata and data.
        assertFails(MelvatraDecoderExceptionCode.UNRECOGNIZED_MESSAGE,
                () -> decoder.decode(publisher.envelope("XX", null, null, null, new byte[0])));
        // Decoding the metadata first means the next failure comes from the half-length body, not
        // from missing metadata.
        decoder.decode(metadata);
        byte[] body = publisher.dataBody(headers("INSERT"), null, null, row, null);
        assertFails(MelvatraDecoderExceptionCode.BAD_DATA_MESSAGE,
                () -> decoder.decode(publisher.envelope("DT", null, "orders-1", null, Arrays.copyOf(body, body.length / 2))));
        // The magic field is a five-byte fixed value, so the replacement must also be five ASCII
        // characters to encode at all.
        publisher.magic = "atMSX";
        assertFails(MelvatraDecoderExceptionCode.BAD_MAGIC_VALUE, () -> decoder.decode(publisher.metadataMessage(null)));
    }

    @Test
    void reportsMetadataStoreFailures() throws Exception {
        // A null store fails in the constructor, before any decode.
        assertFails(MelvatraDecoderExceptionCode.NO_METADATA_STORE_DEFINED, () -> new MelvatraMessageDecoder(null));
        MelvatraDecoderException missing = assertFails(MelvatraDecoderExceptionCode.NO_METADATA_FOUND_IN_METADATA_STORE,
                () -> new MelvatraMessageDecoder(store).decode(insert()));
        // The exception detail names the schema id that the store lacks.
        assertTrue(missing.getMessage().contains("orders-1"));

        MetadataStore failing = new MetadataStore() {
            public byte[] loadMetadata(String key) {
                throw new IllegalStateException("store down");
            }

            public void saveMetadata(String key, byte[] metadata) {
                throw new IllegalStateException("store down");
            }
        };
        // A data message makes the decoder load metadata. The store's runtime exception comes out
        // as a decoder exception with the load code.
        assertFails(MelvatraDecoderExceptionCode.FAILED_TO_LOAD_FROM_METADATA_STORE, () -> new MelvatraMessageDecoder(failing).decode(insert()));
        // A metadata message makes the decoder save, so the same failing store gives the save code
        // here.
        assertFails(MelvatraDecoderExceptionCode.FAILED_TO_SAVE_INTO_METADATA_STORE,
                () -> new MelvatraMessageDecoder(failing).decode(publisher.metadataMessage(null)));
    }

    @Test
    void fallsBackOnUnlistedOperationAndUnparsableTimestamp() throws Exception {
        MelvatraMessageDecoder decoder = new MelvatraMessageDecoder(store);
        MelvatraMetadataMessage metadata = (MelvatraMetadataMessage) decoder.decode(publisher("yesterday").metadataMessage(null));
        // An unparsable lineage timestamp does not stop decoding, and falls back to the epoch.
        assertEquals(new Date(0), metadata.getLineage().getTimestamp());
        // This uses the default publisher, and the decoder still holds the metadata decoded just
        // above under the same id "orders-1". "MERGE" is not a listed operation.
        MelvatraDataMessage message = (MelvatraDataMessage) decoder.decode(publisher.dataMessage(headers("MERGE"), null, null, row, null));
        assertEquals(MelvatraDataOperation.UNKNOWN, message.getDataHeaders().getOperation());
    }
}
