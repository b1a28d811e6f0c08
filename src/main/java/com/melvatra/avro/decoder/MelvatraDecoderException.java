package com.melvatra.avro.decoder;

/**
 * Thrown when a message can't be decoded; {@link #getCode()} tells why.
 */
public class MelvatraDecoderException extends Exception {
	private final MelvatraDecoderExceptionCode code;

	public MelvatraDecoderException(MelvatraDecoderExceptionCode code) {
		this(code, null);
	}
	/**
	 * The detail, such as the schema id the store lacks, follows the code in the message.
	 */
	public MelvatraDecoderException(MelvatraDecoderExceptionCode code, String detail) {
		super(detail == null ? code.name() : code.name() + ": " + detail);
		this.code = code;
	}
	/**
	 * @return the code of this failure.
	 */
	public MelvatraDecoderExceptionCode getCode() {
		return code;
	}
}
