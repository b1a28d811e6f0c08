package com.melvatra.avro.decoder;

import java.util.Map;

import org.apache.avro.generic.GenericRecord;

/**
 * Base class of the messages the decoder returns. Setters are package-private, so only the decoder
 * fills these fields.
 */
public abstract class MelvatraMessage {
	private Map<String, String> headers;
	private GenericRecord rawMessage;
	/**
	 * Returns the headers of the message envelope.
	 * 
	 * @return the envelope headers, or null when the envelope carries none.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
	void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	/**
	 * Returns the message as Avro decoded it.
	 * 
	 * @return the decoded inner record of the envelope, not the envelope bytes.
	 */
	public GenericRecord getRawMessage() {
		return rawMessage;
	}
	void setRawMessage(GenericRecord rawMessage) {
		this.rawMessage = rawMessage;
	}
}
