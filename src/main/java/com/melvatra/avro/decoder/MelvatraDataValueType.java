package com.melvatra.avro.decoder;

/**
 * The source types of table columns, named as the metadata message's column "type" gives them.
 */
public enum MelvatraDataValueType {
	INT1,
	INT2,
	INT4,
	INT8,
	UINT1,
	UINT2,
	UINT4,
	UINT8,
	REAL4,
	REAL8,
	NUMERIC,
	BOOLEAN,
	STRING,
	BYTES,
	DATE,
	TIME,
	DATETIME
}
