package com.melvatra.avro.decoder;

/**
 * Enum type defining all Melvatra Messages types.
 */
enum MelvatraMessageType {
	/**
	 * Unknown/Unsupported message type was passed. 
	 */
	UNKNOWN,
	/**
	 * Melvatra Metadata Message, which contains information regarding the tables, need to consume data messages published 
	 *   after the metadata message. 
	 * A metadata message should precede all data messages.
	 * More than one data message can use the same metadata message.<br>
	 * Decoding a Metadata Message will return an instance of 
	 *   {@link com.melvatra.avro.decoder.MelvatraMetadataMessage MelvatraMetadataMessage}.
	 */
	METADATA,
	/**
	 * Melvatra Data Message contains the changes that needs to be delivered for a certan table. 
	 * <br>
	 * Decoding a Data Message will return an instance of 
	 *   {@link com.melvatra.avro.decoder.MelvatraDataMessage MelvatraDataMessage}.
	 */
	DATA
}
