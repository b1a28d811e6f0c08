package com.melvatra.avro.decoder;

/**
 * The operation of a data message. An operation the decoder doesn't know is UNKNOWN.
 */
public enum MelvatraDataOperation {
	INSERT,
	UPDATE,
	DELETE,
	REFRESH,
	UNKNOWN
}
