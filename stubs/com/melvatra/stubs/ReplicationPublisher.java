/*
 * Stand-in for the Melvatra replication server's message publishing, which can't be had here. It
 * encodes one table's metadata message and its data messages with Avro, in the envelope layout
 * MelvatraMessageDecoder reads, from what its caller gives. Only tests and the example use it.
 */
package com.melvatra.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.data.TimeConversions;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.commons.lang3.ArrayUtils;

public class ReplicationPublisher {
    private static final GenericData DATA = new GenericData();
    static {
        DATA.addLogicalTypeConversion(new Conversions.DecimalConversion());
        DATA.addLogicalTypeConversion(new TimeConversions.DateConversion());
        DATA.addLogicalTypeConversion(new TimeConversions.TimeMillisConversion());
        DATA.addLogicalTypeConversion(new TimeConversions.TimestampMicrosConversion());
    }
    private static final Schema ENVELOPE = SchemaBuilder.record("MessageEnvelope").fields()
            .name("magic").type().fixed("Magic").size(5).noDefault()
            .requiredString("type")
            .name("headers").type().unionOf().nullType().and().map().values().stringType().endUnion().noDefault()
            .optionalString("messageSchemaId")
            .optionalString("messageSchema")
            .requiredBytes("message")
            .endRecord();
    private static final Schema LINEAGE = SchemaBuilder.record("TableLineage").fields()
            .requiredString("server").requiredString("task").requiredString("schema").requiredString("table")
            .requiredLong("tableVersion").requiredString("timestamp")
            .endRecord();
    private static final Schema COLUMN = SchemaBuilder.record("TableColumn").fields()
            .requiredString("type").requiredInt("length").requiredInt("precision").requiredInt("scale")
            .requiredBoolean("nullable").requiredInt("ordinal").requiredInt("primaryKeyPosition")
            .endRecord();
    private static final Schema HEADERS = SchemaBuilder.record("DataHeaders").fields()
            .requiredString("operation").requiredString("changeSequence").requiredString("timestamp")
            .requiredString("streamPosition").requiredString("transactionId")
            .optionalBytes("changeMask").optionalBytes("columnMask")
            .requiredLong("transactionEventCounter").requiredBoolean("transactionLastEvent")
            .endRecord();

    /** One column of the source table, its type named as the metadata message gives it (e.g. NUMERIC). */
    public static class Column {
        final String name;
        final String type;
        final int length, precision, scale, ordinal, primaryKeyPosition;
        final boolean nullable;

        public Column(String name, String type, int length, int precision, int scale, boolean nullable, int ordinal, int primaryKeyPosition) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.precision = precision;
            this.scale = scale;
            this.nullable = nullable;
            this.ordinal = ordinal;
            this.primaryKeyPosition = primaryKeyPosition;
        }
    }

    /** The envelope's magic; a caller may set another to make a message the decoder refuses. */
    public String magic = "atMSG";
    private final String schemaId;
    private final Map<String, ?> lineage;
    private final Column[] columns;
    private final List<Column> columnsByOrdinal = new ArrayList<>();
    private final Schema dataSchema;

    /**
     * @param lineage the lineage record's values by field name: server, task, schema, table,
     *   tableVersion (a Long) and timestamp (text as yyyy-MM-dd'T'HH:mm:ss.SSS)
     * @param columns the table's columns, in the order the data schema lists them
     */
    public ReplicationPublisher(String schemaId, Map<String, ?> lineage, Column... columns) {
        this.schemaId = schemaId;
        this.lineage = lineage;
        this.columns = columns;
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record("DataRecord").fields();
        for (Column column : columns) {
            Schema type = avroType(column);
            fields.name(column.name).type(column.nullable ? Schema.createUnion(Schema.create(Schema.Type.NULL), type) : type).noDefault();
            columnsByOrdinal.add(column);
        }
        columnsByOrdinal.sort(Comparator.comparingInt(column -> column.ordinal));
        Schema row = fields.endRecord();
        dataSchema = SchemaBuilder.record("DataMessage").fields()
                .name("headers").type(HEADERS).noDefault()
                .name("data").type(row).noDefault()
                .name("beforeData").type(Schema.createUnion(Schema.create(Schema.Type.NULL), row)).noDefault()
                .endRecord();
    }

    private static Schema avroType(Column column) {
        switch (column.type) {
            case "NUMERIC":
            case "UINT8":
                return LogicalTypes.decimal(column.precision, column.scale).addToSchema(Schema.create(Schema.Type.BYTES));
            case "DATE":
                return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
            case "TIME":
                return LogicalTypes.timeMillis().addToSchema(Schema.create(Schema.Type.INT));
            case "DATETIME":
                return LogicalTypes.timestampMicros().addToSchema(Schema.create(Schema.Type.LONG));
            case "INT8":
            case "UINT4":
                return Schema.create(Schema.Type.LONG);
            case "REAL4":
                return Schema.create(Schema.Type.FLOAT);
            case "REAL8":
                return Schema.create(Schema.Type.DOUBLE);
            case "BOOLEAN":
                return Schema.create(Schema.Type.BOOLEAN);
            case "STRING":
                return Schema.create(Schema.Type.STRING);
            case "BYTES":
                return Schema.create(Schema.Type.BYTES);
            default:
                return Schema.create(Schema.Type.INT);
        }
    }

    /** The table's metadata message, its own schema inline in the envelope. */
    public byte[] metadataMessage(Map<String, String> envelopeHeaders) throws IOException {
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record("TableColumns").fields();
        for (Column column : columns) {
            fields.name(column.name).type(COLUMN).noDefault();
        }
        Schema tableColumns = fields.endRecord();
        Schema structure = SchemaBuilder.record("TableStructure").fields().name("tableColumns").type(tableColumns).noDefault().endRecord();
        Schema metadata = SchemaBuilder.record("MetadataMessage").fields()
                .requiredString("schemaId")
                .name("lineage").type(LINEAGE).noDefault()
                .requiredString("dataSchema")
                .name("tableStructure").type(structure).noDefault()
                .endRecord();
        GenericRecord columnsRecord = new GenericData.Record(tableColumns);
        for (Column column : columns) {
            columnsRecord.put(column.name, record(COLUMN, column.type, column.length, column.precision, column.scale,
                    column.nullable, column.ordinal, column.primaryKeyPosition));
        }
        GenericRecord message = record(metadata, schemaId, record(LINEAGE, lineage), dataSchema.toString(), record(structure, columnsRecord));
        return envelope("MD", envelopeHeaders, null, metadata.toString(), write(metadata, message));
    }

    /** A data message of the table: {@link #dataBody} in an envelope that names the schema id. */
    public byte[] dataMessage(Map<String, ?> headers, Collection<String> changedColumns, Collection<String> includedColumns,
            Map<String, ?> data, Map<String, ?> beforeData) throws IOException {
        return envelope("DT", null, schemaId, null, dataBody(headers, changedColumns, includedColumns, data, beforeData));
    }

    /**
     * A data message's body, written with the data schema.
     *
     * @param headers the header values by field name: operation, changeSequence, timestamp,
     *   streamPosition, transactionId, transactionEventCounter (a Long), transactionLastEvent
     * @param changedColumns, includedColumns the names for the change and column masks; null sends no mask
     * @param data, beforeData the column values by name (BigDecimal, LocalDate, LocalTime, Instant
     *   where the type takes them); a column left out is null; a null beforeData sends no before image
     */
    public byte[] dataBody(Map<String, ?> headers, Collection<String> changedColumns, Collection<String> includedColumns,
            Map<String, ?> data, Map<String, ?> beforeData) throws IOException {
        GenericRecord headersRecord = record(HEADERS, headers);
        headersRecord.put("changeMask", mask(changedColumns));
        headersRecord.put("columnMask", mask(includedColumns));
        Schema row = dataSchema.getField("data").schema();
        return write(dataSchema, record(dataSchema, headersRecord, record(row, data), beforeData == null ? null : record(row, beforeData)));
    }

    /** Bit i stands for column i in ordinal order; the bytes go most significant first. */
    private ByteBuffer mask(Collection<String> names) {
        if (names == null) {
            return null;
        }
        BitSet bits = new BitSet();
        for (int i = 0; i < columnsByOrdinal.size(); i++) {
            bits.set(i, names.contains(columnsByOrdinal.get(i).name));
        }
        byte[] bytes = bits.toByteArray();
        ArrayUtils.reverse(bytes);
        return ByteBuffer.wrap(bytes);
    }

    /** An envelope of the given type text around a message body. */
    public byte[] envelope(String type, Map<String, String> headers, String messageSchemaId, String messageSchema, byte[] message) throws IOException {
        GenericData.Fixed magicBytes = new GenericData.Fixed(ENVELOPE.getField("magic").schema(), magic.getBytes(StandardCharsets.US_ASCII));
        return write(ENVELOPE, record(ENVELOPE, magicBytes, type, headers, messageSchemaId, messageSchema, ByteBuffer.wrap(message)));
    }

    private static GenericRecord record(Schema schema, Map<String, ?> values) {
        GenericRecord record = new GenericData.Record(schema);
        values.forEach(record::put);
        return record;
    }

    private static GenericRecord record(Schema schema, Object... values) {
        GenericRecord record = new GenericData.Record(schema);
        for (int i = 0; i < values.length; i++) {
            record.put(i, values[i]);
        }
        return record;
    }

    private static byte[] write(Schema schema, GenericRecord record) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(schema, DATA).write(record, encoder);
        encoder.flush();
        return out.toByteArray();
    }
}
