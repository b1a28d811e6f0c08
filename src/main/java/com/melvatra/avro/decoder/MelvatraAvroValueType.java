package com.melvatra.avro.decoder;

/**
 * The Avro type a table column's values are encoded with.
 */
public enum MelvatraAvroValueType {
	BOOLEAN,
	INT32,
	INT64,
	FLOAT,
	DOUBLE,
	BYTES,
	STRING,
	UNKNOWN
}
