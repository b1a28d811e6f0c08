package com.melvatra.avro.decoder;

/**
 * Setters are package-private, so only the decoder fills these fields. An instance is cached by
 * the decoder and shared by every data message with the same schema id.
 */
public class MelvatraMetadataMessage extends MelvatraMessage {
	private String schemaId;
	private MelvatraTableLineage lineage;
	private String dataSchema;
	private MelvatraTableColumn[] tableColumns;
	/**
	 * Returns the Avro Schema ID this Metadata Message manages.
	 * 
	 * @return Avro Schema ID as a string which can identify th Data Messages assoicated with this Metadata Message.
	 */
	public String getSchemaId() {
		return schemaId;
	}
	void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}
	/**
	 * Returns the lineage of this Metadata Message.
	 * 
	 * @return an {@link com.melvatra.avro.decoder.MelvatraTableLineage MelvatraTableLineage} instance
	 *   which describes the source of this table and provides information regarding the table itself.
	 */
	public MelvatraTableLineage getLineage() {
		return lineage;
	}
	void setLineage(MelvatraTableLineage lineage) {
		this.lineage = lineage;
	}
	/**
	 * Returns the data schema.
	 * 
	 * @return A string representing the data schema used by Avro to encode data messages
	 *    associated with this Metadata Message instance.
	 */
	public String getDataSchema() {
		return dataSchema;
	}
	void setDataSchema(String dataSchema) {
		this.dataSchema = dataSchema;
	}
	/**
	 * Returns an array of {@link com.melvatra.avro.decoder.MelvatraTableColumn MelvatraTableColumn}
	 *  instances representing the tables columns 
	 * 
	 * @return an array of {@link com.melvatra.avro.decoder.MelvatraTableColumn MelvatraTableColumn} 
	 *   instances representing the tables columns.
	 */
	public MelvatraTableColumn[] getTableColumns() {
		return tableColumns;
	}
	/**
	 * The array holds one entry per field of the data schema's "data" record, sorted by ordinal.
	 * Mask bit i in data messages refers to index i here.
	 */
	void setTableColumns(MelvatraTableColumn[] tableColumns) {
		this.tableColumns = tableColumns;
	}
}
