package com.melvatra.avro.decoder;

import org.apache.avro.LogicalType;

/**
 * This class contains information related to specific table column.
 */
public class MelvatraTableColumn {
	private String name;
	private MelvatraDataType dataType;
	private MelvatraAvroValueType valueType;
	private int ordinal;
	private int primaryKeyPosition;
	/**
	 * This is null when the schema field has no logical type. In that case, decoded values are
	 * passed through without conversion.
	 */
	private LogicalType logicalTypeObject;

	/**
	 * Returns the column name.
	 *
	 * @return string Provide the column name.
	 */
	public String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the Avro data type associated with this table column.
	 * @return Returns the data type as {@link com.melvatra.avro.decoder.MelvatraAvroValueType MelvatraAvroValueType}.
	 */
	public MelvatraAvroValueType getValueType() {
		return valueType;
	}
	void setValueType(MelvatraAvroValueType valueType) {
		this.valueType = valueType;
	}
	/**
	 * Returns the column data type as {@link MelvatraDataType}.
	 * 
	 * @return Column data type as {@link MelvatraDataType} object 
	 *          that encapsulates the information about the column.
	 */
	public MelvatraDataType getDataType() {
		return dataType;
	}
	void setDataType(MelvatraDataType dataType) {
		this.dataType = dataType;
	}
	/**
	 * Returns the column ordinal within the table
	 * 
	 * @return column ordinal
	 */
	public int getOrdinal() {
		return ordinal;
	}
	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	/**
	 * Returns the position this column is participating in primary key.
	 * 
	 * @return The position the column is participating in primary key.
	 */
	public int getPrimaryKeyPosition() {
		return primaryKeyPosition;
	}
	void setPrimaryKeyPosition(int primaryKeyPosition) {
		this.primaryKeyPosition = primaryKeyPosition;
	}
	/**
	 * This is package-private. For a nullable union column, it holds the logical type of the
	 * union's second branch.
	 */
	void setLogicalType(LogicalType logicalType) {
		logicalTypeObject = logicalType;
	}
	LogicalType getLogicalType() {
		return logicalTypeObject;
	}
}
