package com.melvatra.avro.decoder;

/**
 * The source data type of a table column. Setters are package-private, so only the decoder fills
 * these fields.
 */
public class MelvatraDataType {
	private MelvatraDataValueType valueType;
	private int length;
	private int precision;
	private int scale;
	private boolean nullable;
	/**
	 * @return the column's type in the source.
	 */
	public MelvatraDataValueType getValueType() {
		return valueType;
	}
	void setValueType(MelvatraDataValueType valueType) {
		this.valueType = valueType;
	}
	/**
	 * @return the column's length.
	 */
	public int getLength() {
		return length;
	}
	void setLength(int length) {
		this.length = length;
	}
	/**
	 * @return the column's precision.
	 */
	public int getPrecision() {
		return precision;
	}
	void setPrecision(int precision) {
		this.precision = precision;
	}
	/**
	 * @return the column's scale.
	 */
	public int getScale() {
		return scale;
	}
	void setScale(int scale) {
		this.scale = scale;
	}
	/**
	 * @return whether the column takes null.
	 */
	public boolean isNullable() {
		return nullable;
	}
	void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
