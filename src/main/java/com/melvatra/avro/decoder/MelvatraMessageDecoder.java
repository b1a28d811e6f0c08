/*
 * Decodes binary Avro messages wrapped in a fixed envelope record into metadata or data message
 * objects, keeping Avro readers and per-schema metadata cached across calls. decode reads the
 * envelope with the built-in envelope schema, checks its five-byte magic, and branches on the type
 * tag. A metadata message carries its own schema text, is decoded with it, turned into
 * ordinal-sorted table columns, cached by schema id and saved to the MetadataStore. A data message
 * names a schema id whose metadata comes from the cache or is reloaded from the store and passed
 * back through decode, then its record is mapped to columns filtered by the column mask, with
 * logical-type values converted. Both caches are instance state shared by every call on one
 * decoder.
 */
package com.melvatra.avro.decoder;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Conversion;
import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.data.TimeConversions;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

public class MelvatraMessageDecoder {
    /**
     * Parsed once when the class loads and used for the outer layer of every message; the payload
     * stays as raw bytes in message and is decoded in a second pass with a schema chosen by the
     * type tag, while headers, messageSchemaId and messageSchema are nullable unions.
     */
    private static Schema _envelopeSchema = new Schema.Parser().parse("{" +
            "\"type\":\"record\"," +
            "\"name\":\"MessageEnvelope\"," +
            "\"fields\":[{" +
            "\"name\":\"magic\"," +
            "\"type\":{\"type\":\"fixed\",\"name\":\"Magic\",\"size\":5}" +
            "},{" +
            "\"name\":\"type\"," +
            "\"type\":\"string\"" +
            "},{" +
            "\"name\":\"headers\"," +
            "\"type\":[" +
            "{\"type\":\"null\"}," +
            "{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},  \"avro.java.string\": \"String\" }" +
            "]" +
            "},{" +
            "\"name\":\"messageSchemaId\"," +
            "\"type\":[\"null\",\"string\"]" +
            "},{" +
            "\"name\":\"messageSchema\"," +
            "\"type\":[\"null\",\"string\"]" +
            "},{" +
            "\"name\":\"message\"," +
            "\"type\":\"bytes\"" +
            "}" +
            "]}");
    // "atMSG" in ASCII
    private static byte[] melvatraMessageMagic = {97, 116, 77, 83, 71};
    // Version
    private static final String _majorVersion = "2024";
    private static final String _minorVersion = "5";
    private static final String _spVersion = "0";
    private static final String _buildId = "563";
    private static final String _version = _majorVersion + "." + _minorVersion + "." + _spVersion + "." + _buildId;

    private MetadataStore metadataStore;
    /**
     * Avro readers keyed either by a data message's schema id or by a Base64 MD5 digest of a
     * schema's JSON text; nothing removes entries, so one reader per distinct key lives as long as
     * the decoder.
     */
    private Map<String, DatumReader<GenericRecord>> schemaMessageReaders;
    /**
     * Metadata per schema id together with its parsed data schema, filled by createMetadataMessage
     * and getDataMessage; createDataMessage reads it and expects the entry to be present.
     */
    private Map<String, CachedMelvatraMetadataMessage> cachedMetadataMessages;

    // The following objects contain Avro builtin logical type conversion for specific logical type.
    private Conversion<BigDecimal> decimalConversion = new Conversions.DecimalConversion();
    /**
     * These conversion instances, with decimalConversion, are shared by every extractData call;
     * each call passes the column's logical type, so one instance serves columns with different
     * scales.
     */
    private TimeConversions.DateConversion dateConversion = new TimeConversions.DateConversion();
    private TimeConversions.TimeMillisConversion timeConversion = new TimeConversions.TimeMillisConversion();
    private TimeConversions.TimestampMicrosConversion timestampConversion = new TimeConversions.TimestampMicrosConversion();


    /**
     * A null store is rejected at once because every metadata message is saved to it and unseen
     * data schema ids are loaded from it.
     */
    public MelvatraMessageDecoder(MetadataStore metadataStoreImplementor) throws MelvatraDecoderException {
        if (metadataStoreImplementor == null)
            throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.NO_METADATA_STORE_DEFINED);
        metadataStore = metadataStoreImplementor;
        schemaMessageReaders = new Hashtable<>();
        cachedMetadataMessages = new Hashtable<>();
    }

    public static String getVersion() {
        return _version;
    }

    private GenericRecord decodeAvroMessage(byte[] messageBytes, Schema messageSchema) throws IOException {
        return decodeAvroMessage(messageBytes, messageSchema, null);
    }

    /**
     * Decodes one Avro datum from the whole byte array with the given writer schema, reusing a
     * cached reader. With a schema id the id alone is the cache key, so one id is taken to mean
     * one schema; otherwise the key comes from the schema text, so identical schemas share a
     * reader.
     */
    private GenericRecord decodeAvroMessage(byte[] messageBytes, Schema messageSchema, String schemaId) throws IOException {
        // Decode the message as an array of Avro
        BinaryDecoder messageDecoder = DecoderFactory.get().binaryDecoder(messageBytes, null);
        String readerKey;
        if (schemaId != null)
            readerKey = schemaId;
        else {
            try {
                // MD5 turns schema JSON of any length into a 24-character Base64 key (16 digest
                // bytes); if MD5 is unavailable the full schema text serves as the key instead.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(messageSchema.toString().getBytes());
                readerKey = Base64.encodeBase64String(md.digest());
            } catch (NoSuchAlgorithmException e) {
                readerKey = messageSchema.toString();
            }
        }

        // Enter Critical Section!!!
        DatumReader<GenericRecord> reader = schemaMessageReaders.get(readerKey);
        // The first lookup runs without the lock; on a miss, containsKey is checked again under
        // the lock so two threads racing on the same new key end up sharing one reader instead of
        // each registering its own.
        if (reader == null) {
            synchronized (schemaMessageReaders) {
                if (schemaMessageReaders.containsKey(readerKey) == false) {
                    // Create a new decoder...
                    reader = new SpecificDatumReader<>(messageSchema);
                    schemaMessageReaders.put(readerKey, reader);
                } else {
                    reader = schemaMessageReaders.get(readerKey);
                }
            }
        }
        // Exit Critical Section!!!
        GenericRecord message;
        // A cached reader can be reached by concurrent callers with the same key, so reads through
        // it are serialized on the reader itself; passing null as the reuse object gives each call
        // a fresh record.
        synchronized (reader) {
            message = reader.read(null, messageDecoder);
        }
        return message;
    }

    private GenericRecord decodeMessageFromEnvelope(GenericRecord envelopedMessage, Schema messageSchema, String schemaId) throws IOException {
        // Get the messagr from the envelope
        ByteBuffer messageByteBuffer = (ByteBuffer) envelopedMessage.get("message");
        byte[] messageBytes = messageByteBuffer.array();
        return decodeAvroMessage(messageBytes, messageSchema, schemaId);
    }

    private GenericRecord getMetadataMessage(GenericRecord envelopedMessage) throws MelvatraDecoderException {
        GenericRecord messageRecord;
        // Get the messagr from the envelope
        try {
            // A metadata message describes itself: its writer schema travels as JSON in the
            // envelope's messageSchema field and is parsed on each call, while the reader is still
            // reused through a digest of that schema because no schema id is passed.
            String messageSchemaFromEnvelope = envelopedMessage.get("messageSchema").toString();
            Schema metadataSchema = new Schema.Parser().parse(messageSchemaFromEnvelope);
            messageRecord = decodeMessageFromEnvelope(envelopedMessage, metadataSchema, null);
        } catch (IOException e) {
            // Only IOException from Avro decoding becomes BAD_INPUT_MESSAGE; a schema parse
            // failure surfaces as Avro's own runtime exception.
            throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.BAD_INPUT_MESSAGE);
        }
        return messageRecord;
    }

    /**
     * Resolves the data schema for schemaId, then decodes the envelope payload with it. On a cache
     * miss the stored bytes are a full metadata envelope, so they go back through decode, which
     * caches and saves the metadata again; the entry is then also stored under the requested id.
     */
    private GenericRecord getDataMessage(GenericRecord envelopedMessage, String schemaId) throws MelvatraDecoderException {
        GenericRecord messageRecord;
        CachedMelvatraMetadataMessage cachedMetadataMessage;
        if (cachedMetadataMessages.containsKey(schemaId)) {
            // Get the metadata from the cache...
            cachedMetadataMessage = cachedMetadataMessages.get(schemaId);
        } else {
            // Get the metadata from the metadata store...
            byte[] metadataData;
            try {
                metadataData = metadataStore.loadMetadata(schemaId);
            } catch (Exception e) {
                // Any exception from the store becomes FAILED_TO_LOAD_FROM_METADATA_STORE, while a
                // null result means the id is unknown and is reported separately together with the
                // id.
                throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.FAILED_TO_LOAD_FROM_METADATA_STORE);
            }
            if (metadataData == null) {
                throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.NO_METADATA_FOUND_IN_METADATA_STORE, schemaId);
            }
            MelvatraMetadataMessage metadataMessage = (MelvatraMetadataMessage) decode(metadataData);
            Schema dataSchema = new Schema.Parser().parse(metadataMessage.getDataSchema());
            cachedMetadataMessage = new CachedMelvatraMetadataMessage(metadataMessage, dataSchema);
            cachedMetadataMessages.put(schemaId, cachedMetadataMessage);
        }

        try {
            messageRecord = decodeMessageFromEnvelope(envelopedMessage, cachedMetadataMessage.getDataSchema(), schemaId);
        } catch (IOException e) {
            // An IOException here means the payload does not match the data schema registered for
            // this id.
            throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.BAD_DATA_MESSAGE);
        }
        return messageRecord;
    }

    /**
     * Reverses a bytes mask in place into the order BitSet.valueOf reads, so the last byte becomes
     * bits 0 to 7: bytes {0x01, 0x05} become {0x05, 0x01}, setting bits 0, 2 and 8, which select
     * columns 0, 2 and 8. A null field yields null, meaning no mask.
     */
    private byte[] readMask(Object mask) {
        byte[] result = null;
        if (mask != null) {
            result = ((ByteBuffer)mask).array();
            ArrayUtils.reverse(result);
        }
        return result;
    }

    private MelvatraDataHeaders readDataHeaders(GenericRecord dataHeadersRecord) {
        MelvatraDataHeaders dataHeaders = new MelvatraDataHeaders();
        // Operation names other than the four listed map to UNKNOWN instead of failing.
        switch (dataHeadersRecord.get("operation").toString()) {
            case "INSERT":
                dataHeaders.setOperation(MelvatraDataOperation.INSERT);
                break;
            case "UPDATE":
                dataHeaders.setOperation(MelvatraDataOperation.UPDATE);
                break;
            case "DELETE":
                dataHeaders.setOperation(MelvatraDataOperation.DELETE);
                break;
            case "REFRESH":
                dataHeaders.setOperation(MelvatraDataOperation.REFRESH);
                break;
            default:
                dataHeaders.setOperation(MelvatraDataOperation.UNKNOWN);
                break;
        }
        // Each of these text fields has to be non-null, since toString is called on it directly.
        dataHeaders.setChangeSequence(dataHeadersRecord.get("changeSequence").toString());
        dataHeaders.setTimestamp(dataHeadersRecord.get("timestamp").toString());
        dataHeaders.setStreamPosition(dataHeadersRecord.get("streamPosition").toString());
        dataHeaders.setTransactionId(dataHeadersRecord.get("transactionId").toString());
        dataHeaders.setChangeMask(readMask(dataHeadersRecord.get("changeMask")));
        dataHeaders.setColumnMask(readMask(dataHeadersRecord.get("columnMask")));


        // These casts require the record's Avro types for these two fields to be long and boolean.
        dataHeaders.setTransactionEventCounter((Long) dataHeadersRecord.get("transactionEventCounter"));
        dataHeaders.setTransactionLastEvent((Boolean) dataHeadersRecord.get("transactionLastEvent"));

        return dataHeaders;
    }

    private MelvatraTableLineage readTableLineage(GenericRecord lineageRecord) {
        MelvatraTableLineage tableLineage = new MelvatraTableLineage();
        tableLineage.setServer(lineageRecord.get("server").toString());
        tableLineage.setTaskName(lineageRecord.get("task").toString());
        tableLineage.setSchemaName(lineageRecord.get("schema").toString());
        tableLineage.setTableName(lineageRecord.get("table").toString());
        tableLineage.setTableVersion((Long) lineageRecord.get("tableVersion"));
        // The timestamp is passed as text; MelvatraTableLineage parses it as
        // yyyy-MM-dd'T'HH:mm:ss.SSS and falls back to the epoch when parsing fails.
        tableLineage.setTimestamp(lineageRecord.get("timestamp").toString());
        return tableLineage;
    }

    private MelvatraDataType readDataType(GenericRecord columnRecord) {
        MelvatraDataType dataType = new MelvatraDataType();
        // valueOf throws IllegalArgumentException for a type name that MelvatraDataValueType
        // lacks.
        dataType.setValueType(MelvatraDataValueType.valueOf(columnRecord.get("type").toString()));
        // Length, precision and scale are read through their text form, so text that is not an int
        // throws NumberFormatException.
        dataType.setLength(Integer.parseInt(columnRecord.get("length").toString()));
        dataType.setPrecision(Integer.parseInt(columnRecord.get("precision").toString()));
        dataType.setScale(Integer.parseInt(columnRecord.get("scale").toString()));
        dataType.setNullable(Boolean.parseBoolean(columnRecord.get("nullable").toString()));
        return dataType;
    }

    /**
     * Builds one column per field of the record schema under the data field, joining each with its
     * tableStructure.tableColumns entry by field name, and returns them sorted by ordinal. This
     * array's order defines the bit positions that the column and change masks refer to in
     * getDataFields.
     */
    private MelvatraTableColumn[] getDataFieldsFromSchema(Schema dataSchema, GenericRecord tableStructureRecord) {
        List<Field> fields = dataSchema.getField("data").schema().getFields();
        MelvatraTableColumn[] columns = new MelvatraTableColumn[fields.size()];
        int columnIndex = 0;

        // Get structure record:
        GenericRecord tableColumnsRecord = (GenericRecord) tableStructureRecord.get("tableColumns");
        // Get the logical type from the schema..
        Iterator<Field> schemaDataFieldIterator = fields.iterator();
        while (schemaDataFieldIterator.hasNext()) {
            Field f = schemaDataFieldIterator.next();
            Schema fieldSchema = f.schema();
            columns[columnIndex] = new MelvatraTableColumn();
            columns[columnIndex].setName(f.name());
            // Get the column structure
            GenericRecord columnRecord = (GenericRecord) tableColumnsRecord.get(f.name());
            columns[columnIndex].setDataType(readDataType(columnRecord));
            columns[columnIndex].setOrdinal(Integer.parseInt(columnRecord.get("ordinal").toString()));
            columns[columnIndex].setPrimaryKeyPosition(Integer.parseInt(columnRecord.get("primaryKeyPosition").toString()));
            LogicalType schemaLogicalType = f.schema().getLogicalType();

            // For a nullable column written as a union, the logical type is taken from branch 1,
            // which fits unions with null first, such as [null, {long, timestamp-micros}].
            if (f.schema().getType() == Schema.Type.UNION) {
                // The field contains union, some of it really logical fields...
                // Take the logical type of the second branch...
                List<Schema> unionFields = f.schema().getTypes();
                if (unionFields.size() > 1) {
                    Schema valueBranch = unionFields.get(1);
                    schemaLogicalType = valueBranch.getLogicalType();
                }
            }
            columns[columnIndex].setLogicalType(schemaLogicalType);
            Type fieldType = fieldSchema.getType();
            Type checkedType = fieldType;
            // The value type is the last non-null branch of a union: [null, int] gives INT and so
            // INT32, while a plain long field stays LONG and gives INT64.
            if (fieldType == Type.UNION) {
                List<Schema> fieldUnionSchemas = fieldSchema.getTypes();
                Iterator<Schema> fieldUnionSchemasIterator = fieldUnionSchemas.iterator();
                while (fieldUnionSchemasIterator.hasNext()) {
                    Schema schema = fieldUnionSchemasIterator.next();
                    if (schema.getType() != Type.NULL) {
                        checkedType = schema.getType();
                    }
                }
            }
            switch (checkedType) {
                case BOOLEAN:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.BOOLEAN);
                    break;
                case INT:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.INT32);
                    break;
                case LONG:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.INT64);
                    break;
                case FLOAT:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.FLOAT);
                    break;
                case DOUBLE:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.DOUBLE);
                    break;
                case BYTES:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.BYTES);
                    break;
                case STRING:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.STRING);
                    break;
                // Types not listed, such as fixed, enum or record, map to UNKNOWN.
                default:
                    columns[columnIndex].setValueType(MelvatraAvroValueType.UNKNOWN);
                    break;
            }
            // After getting the column data, increase the counter.
            ++columnIndex;
        }
        // Sort the columns by their ordinal in the table...
        Arrays.sort(columns, (c1, c2) -> {
            // Orders columns by ascending ordinal; Arrays.sort on objects is stable, so equal
            // ordinals keep their schema order.
            int result = 0;
            if (c1.getOrdinal() < c2.getOrdinal()) {
                result = -1;
            } else if (c1.getOrdinal() > c2.getOrdinal()) {
                result = 1;
            }
            return result;
        });

        return columns;
    }

    /**
     * Converts a raw Avro value only when it is non-null and the column has a logical type,
     * choosing the conversion by the column's declared value type: NUMERIC and UINT8 read unscaled
     * bytes, DATE and TIME read ints, DATETIME reads a long through the microsecond timestamp
     * conversion. Values without a logical type, and nulls, come back unchanged.
     */
    private Object extractData(Object origData, MelvatraTableColumn tableColumn) {
        if ((origData != null) && (tableColumn.getLogicalType() != null)) {
            MelvatraDataType type = tableColumn.getDataType();
            switch (type.getValueType()) {
                case NUMERIC:
                case UINT8:
                    // Uses the logical type's scale: bytes holding unscaled 12345 with scale 2
                    // yield 123.45.
                    return decimalConversion.fromBytes((ByteBuffer) origData, null, tableColumn.getLogicalType());
                case DATE:
                    // The casts unbox, so the raw value must be an Integer here and a Long for
                    // DATETIME, or a ClassCastException follows.
                    return dateConversion.fromInt((int) origData, null, tableColumn.getLogicalType());
                case TIME:
                    return timeConversion.fromInt((int) origData, null, tableColumn.getLogicalType());
                case DATETIME:
                    return timestampConversion.fromLong((long) origData, null, tableColumn.getLogicalType());
                default:
                    System.out.println("to handle..");
            }
        }
        return origData;
    }

    /**
     * Returns null when the record is absent, as for a missing beforeData. Without a column mask
     * every table column is emitted; with one, only columns whose bit is set, in table-column
     * order: four columns with bits 0 and 2 set give an array of two, holding columns 0 and 2.
     */
    private MelvatraDataColumn[] getDataFields(GenericRecord dataRecord, MelvatraDataHeaders dataHeaders, MelvatraTableColumn[] tableColumns) {
        if (dataRecord == null) {
            return null;
        }

        byte[] columnMask = dataHeaders.getColumnMask();
        byte[] changeMask = dataHeaders.getChangeMask();

        BitSet columnMaskBitSet = null;
        BitSet changeMaskBitSet = null;
        // Initialize with length of the tables columns and check column by column
        int includedColumnsCount = tableColumns.length;
        // Count the number of bits set in the mask
        if (columnMask != null) {
            columnMaskBitSet = BitSet.valueOf(columnMask);
            // The set-bit count sizes the result array, so the loop can stop as soon as that many
            // columns are filled.
            includedColumnsCount = columnMaskBitSet.cardinality();
        }
        if (changeMask != null) {
            changeMaskBitSet = BitSet.valueOf(changeMask);
        }

        MelvatraDataColumn[] dataColumns = new MelvatraDataColumn[includedColumnsCount];
        int dataColumnsIndex = 0;
        for (int i = 0; i < tableColumns.length; i++) {
            if ((columnMask == null) || (columnMaskBitSet.get(i) == true)) {
                MelvatraTableColumn tableColumn = tableColumns[i];
                dataColumns[dataColumnsIndex] = new MelvatraDataColumn();
                dataColumns[dataColumnsIndex].setMelvatraTableColumn(tableColumn);

                // Masks select positions in the sorted table columns, but the value itself is
                // looked up in the record by column name.
                Object data = extractData(dataRecord.get(tableColumn.getName()), tableColumn);
                dataColumns[dataColumnsIndex].setData(data);
                // The changed flag is set only when a change mask exists; its bit i refers to the
                // same column position as in the column mask.
                if (changeMask != null) {
                    dataColumns[dataColumnsIndex].setChanged(changeMaskBitSet.get(i));
                }

                // Incrase counter after 'data' from column was stored.
                if (++dataColumnsIndex == includedColumnsCount) {
                    break;
                }
            }
        }
        return dataColumns;
    }

    /**
     * Builds the public metadata object and caches it under the schema id it declares, so later
     * data messages with that id skip the metadata store.
     */
    private MelvatraMetadataMessage createMetadataMessage(GenericRecord metadataGenericRecord) {
        MelvatraMetadataMessage metadataMessage = new MelvatraMetadataMessage();
        metadataMessage.setSchemaId(metadataGenericRecord.get("schemaId").toString());
        metadataMessage.setLineage(readTableLineage((GenericRecord) metadataGenericRecord.get("lineage")));
        metadataMessage.setDataSchema(metadataGenericRecord.get("dataSchema").toString());
        // Parsed once here and kept in the cache entry, both to derive the columns now and to
        // decode data payloads later.
        Schema dataSchema = new Schema.Parser().parse(metadataMessage.getDataSchema());
        metadataMessage.setTableColumns(getDataFieldsFromSchema(dataSchema, (GenericRecord) metadataGenericRecord.get("tableStructure")));
        // Cache the metadata message...
        cachedMetadataMessages.put(metadataMessage.getSchemaId(), new CachedMelvatraMetadataMessage(metadataMessage, dataSchema));
        return metadataMessage;
    }

    /**
     * Relies on getDataMessage having already put schemaId in the cache, which decode ensures by
     * calling it first. The same headers, and so the same masks, apply to both the after-image in
     * data and the before-image in beforeData.
     */
    private MelvatraDataMessage createDataMessage(GenericRecord dataGenericRecord, String schemaId) {
        MelvatraDataMessage dataMessage = new MelvatraDataMessage();
        MelvatraDataHeaders dataHeaders = readDataHeaders((GenericRecord) dataGenericRecord.get("headers"));
        MelvatraMetadataMessage metadataMessage = cachedMetadataMessages.get(schemaId).getMetadataMessage();
        MelvatraTableColumn[] tableColumns = metadataMessage.getTableColumns();

        dataMessage.setSchemaId(schemaId);
        dataMessage.setDataHeaders(dataHeaders);
        dataMessage.setLineage(metadataMessage.getLineage());
        dataMessage.setDataColumns(getDataFields((GenericRecord) dataGenericRecord.get("data"), dataHeaders, tableColumns));
        dataMessage.setBeforeDataColumns(getDataFields((GenericRecord) dataGenericRecord.get("beforeData"), dataHeaders, tableColumns));
        return dataMessage;
    }

    private Map<String, String> extractEnvelopedMessageHeaders(GenericRecord envelopedMessage) {
        // Null when the headers union holds its null branch; the cast is unchecked, so element
        // types are not verified here.
        return (Map<String, String>) envelopedMessage.get("headers");
    }

    private MelvatraMessageType extractEnvelopedMessageType(GenericRecord envelopedMessage) {
        String messageType = envelopedMessage.get("type").toString();
        // Only the tags MD and DT are recognized; any other tag becomes UNKNOWN, which decode
        // rejects.
        switch (messageType) {
            case "MD":
                return MelvatraMessageType.METADATA;
            case "DT":
                return MelvatraMessageType.DATA;
            default:
                return MelvatraMessageType.UNKNOWN;
        }
    }

    private boolean validateMagicField(GenericRecord envelopedMessage) {
        GenericFixed messageMagicBytes = (GenericFixed) envelopedMessage.get("magic");
        byte[] magicBytes = messageMagicBytes.bytes();
        // The magic must match the expected bytes exactly; the envelope schema already fixes its
        // length at five.
        if (Arrays.equals(magicBytes, melvatraMessageMagic)) {
            return true;
        }
        return false;
    }

    // public API
    public MelvatraMessage decode(byte[] message) throws MelvatraDecoderException {
        // The envelope is decoded with a digest-keyed reader and its magic and type are checked
        // before the payload is touched, so a bad magic fails before any metadata lookup.
        GenericRecord envelopedMessage;
        try {
            envelopedMessage = decodeAvroMessage(message, _envelopeSchema);
        } catch (IOException e) {
            throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.BAD_INPUT_MESSAGE);
        }

        if (!validateMagicField(envelopedMessage)) {
            throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.BAD_MAGIC_VALUE);
        }

        Map<String, String> messageHeaders = extractEnvelopedMessageHeaders(envelopedMessage);
        MelvatraMessageType messageType = extractEnvelopedMessageType(envelopedMessage);

        // Got this far, decode the message
        GenericRecord messageBody;
        MelvatraMessage returnedMessage;
        switch (messageType) {
            case METADATA:
                messageBody = getMetadataMessage(envelopedMessage);
                returnedMessage = createMetadataMessage(messageBody);
                // Save the metadata message into the metadata store.
                try {
					// The entire original envelope, not just the payload, is saved under the
					// schema id, because getDataMessage later feeds these bytes back to decode.
					metadataStore.saveMetadata(((MelvatraMetadataMessage)returnedMessage).getSchemaId(), message);
				} catch (Exception e) {
					throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.FAILED_TO_SAVE_INTO_METADATA_STORE);
				}
                break;
            case DATA:
                // A data envelope has to carry messageSchemaId; it selects the cached or stored
                // metadata used to decode the payload.
                String schemaId = envelopedMessage.get("messageSchemaId").toString();
                messageBody = getDataMessage(envelopedMessage, schemaId);
                returnedMessage = createDataMessage(messageBody, schemaId);
                break;
            default:
                throw new MelvatraDecoderException(MelvatraDecoderExceptionCode.UNRECOGNIZED_MESSAGE);
        }
        // Both message kinds get the envelope headers and the decoded payload record; the raw
        // record is the payload, not the envelope.
        returnedMessage.setHeaders(messageHeaders);
        returnedMessage.setRawMessage(messageBody);
        return returnedMessage;
    }

    /**
     * Pairs a metadata message with its parsed Avro schema so data messages reuse the Schema
     * object instead of parsing the schema text again.
     */
    private class CachedMelvatraMetadataMessage {
        private MelvatraMetadataMessage metadataMessage;
        private Schema dataSchema;

        CachedMelvatraMetadataMessage(MelvatraMetadataMessage metadataMessage, Schema dataSchema) {
            this.metadataMessage = metadataMessage;
            this.dataSchema = dataSchema;
        }

        MelvatraMetadataMessage getMetadataMessage() {
            return metadataMessage;
        }

        Schema getDataSchema() {
            return dataSchema;
        }
    }
}
