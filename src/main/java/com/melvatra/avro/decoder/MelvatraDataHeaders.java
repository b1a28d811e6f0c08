package com.melvatra.avro.decoder;

/**
 * The headers of a data message. Setters are package-private, so only the decoder fills these
 * fields.
 */
public class MelvatraDataHeaders {
	private MelvatraDataOperation operation;
	private String changeSequence;
	private String timestamp;
	private String streamPosition;
	private String transactionId;
	private byte[] changeMask;
	private byte[] columnMask;
	private Long transactionEventCounter;
	private Boolean transactionLastEvent;
	/**
	 * @return the operation of this change.
	 */
	public MelvatraDataOperation getOperation() {
		return operation;
	}
	void setOperation(MelvatraDataOperation operation) {
		this.operation = operation;
	}
	/**
	 * @return the change sequence, as the message gives it.
	 */
	public String getChangeSequence() {
		return changeSequence;
	}
	void setChangeSequence(String changeSequence) {
		this.changeSequence = changeSequence;
	}
	/**
	 * @return the timestamp of the change, as the message gives it.
	 */
	public String getTimestamp() {
		return timestamp;
	}
	void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * @return the position of the change in the source's stream, as the message gives it.
	 */
	public String getStreamPosition() {
		return streamPosition;
	}
	void setStreamPosition(String streamPosition) {
		this.streamPosition = streamPosition;
	}
	/**
	 * @return the id of the transaction the change belongs to, as the message gives it.
	 */
	public String getTransactionId() {
		return transactionId;
	}
	void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	/**
	 * @return the columns whose value changed, least significant byte first, as
	 *   {@link java.util.BitSet#valueOf(byte[])} takes it: bit i stands for column i in ordinal
	 *   order. Null when no change mask was sent.
	 */
	public byte[] getChangeMask() {
		return changeMask;
	}
	void setChangeMask(byte[] changeMask) {
		this.changeMask = changeMask;
	}
	/**
	 * @return the columns the message holds, in the same form as {@link #getChangeMask()}. Null
	 *   when the message holds every column.
	 */
	public byte[] getColumnMask() {
		return columnMask;
	}
	void setColumnMask(byte[] columnMask) {
		this.columnMask = columnMask;
	}
	/**
	 * @return the number of this change within its transaction.
	 */
	public Long getTransactionEventCounter() {
		return transactionEventCounter;
	}
	void setTransactionEventCounter(Long transactionEventCounter) {
		this.transactionEventCounter = transactionEventCounter;
	}
	/**
	 * @return whether this change is the last of its transaction.
	 */
	public Boolean getTransactionLastEvent() {
		return transactionLastEvent;
	}
	void setTransactionLastEvent(Boolean transactionLastEvent) {
		this.transactionLastEvent = transactionLastEvent;
	}
}
