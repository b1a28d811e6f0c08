package com.melvatra.avro.decoder;

/**
 * A decoded data message: one change to a table. Setters are package-private, so only the decoder
 * fills these fields.
 */
public class MelvatraDataMessage extends MelvatraMessage {
	private String schemaId;
	private MelvatraDataHeaders dataHeaders;
	private MelvatraTableLineage lineage;
	private MelvatraDataColumn[] dataColumns;
	private MelvatraDataColumn[] beforeDataColumns;
	/**
	 * Returns the Avro Schema ID of the Metadata Message this Data Message was decoded with.
	 * 
	 * @return Avro Schema ID as a string.
	 */
	public String getSchemaId() {
		return schemaId;
	}
	void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}
	/**
	 * Returns the headers of this change.
	 * 
	 * @return a {@link com.melvatra.avro.decoder.MelvatraDataHeaders MelvatraDataHeaders} instance.
	 */
	public MelvatraDataHeaders getDataHeaders() {
		return dataHeaders;
	}
	void setDataHeaders(MelvatraDataHeaders dataHeaders) {
		this.dataHeaders = dataHeaders;
	}
	/**
	 * Returns the lineage of the table this change belongs to.
	 * 
	 * @return the {@link com.melvatra.avro.decoder.MelvatraTableLineage MelvatraTableLineage} of the
	 *   Metadata Message.
	 */
	public MelvatraTableLineage getLineage() {
		return lineage;
	}
	void setLineage(MelvatraTableLineage lineage) {
		this.lineage = lineage;
	}
	/**
	 * Returns the columns of the changed row, in ordinal order.
	 * 
	 * @return one {@link com.melvatra.avro.decoder.MelvatraDataColumn MelvatraDataColumn} per column
	 *   in the column mask, or per table column when no mask was sent.
	 */
	public MelvatraDataColumn[] getDataColumns() {
		return dataColumns;
	}
	void setDataColumns(MelvatraDataColumn[] dataColumns) {
		this.dataColumns = dataColumns;
	}
	/**
	 * Returns the columns of the row before the change, in ordinal order.
	 * 
	 * @return the before image's columns, or null when the message has no before image.
	 */
	public MelvatraDataColumn[] getBeforeDataColumns() {
		return beforeDataColumns;
	}
	void setBeforeDataColumns(MelvatraDataColumn[] beforeDataColumns) {
		this.beforeDataColumns = beforeDataColumns;
	}
}
