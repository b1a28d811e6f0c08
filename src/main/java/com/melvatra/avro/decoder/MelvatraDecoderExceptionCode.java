package com.melvatra.avro.decoder;

/**
 * Tells the failures of {@link com.melvatra.avro.decoder.MelvatraMessageDecoder MelvatraMessageDecoder}
 * apart.
 */
public enum MelvatraDecoderExceptionCode {
	NO_METADATA_STORE_DEFINED,
	BAD_INPUT_MESSAGE,
	FAILED_TO_LOAD_FROM_METADATA_STORE,
	NO_METADATA_FOUND_IN_METADATA_STORE,
	BAD_DATA_MESSAGE,
	BAD_MAGIC_VALUE,
	FAILED_TO_SAVE_INTO_METADATA_STORE,
	UNRECOGNIZED_MESSAGE
}
