package com.melvatra.avro.decoder;

/**
 * One column's value in a data message. Setters are package-private, so only the decoder fills
 * these fields.
 */
public class MelvatraDataColumn {
	private MelvatraTableColumn melvatraTableColumn;
	private Object data;
	private boolean changed;
	/**
	 * @return the {@link com.melvatra.avro.decoder.MelvatraTableColumn MelvatraTableColumn} this value
	 *   belongs to.
	 */
	public MelvatraTableColumn getMelvatraTableColumn() {
		return melvatraTableColumn;
	}
	void setMelvatraTableColumn(MelvatraTableColumn melvatraTableColumn) {
		this.melvatraTableColumn = melvatraTableColumn;
	}
	/**
	 * @return the value, converted where the column has a logical type: BigDecimal for NUMERIC and
	 *   UINT8, LocalDate for DATE, LocalTime for TIME, Instant for DATETIME. Otherwise the value
	 *   as Avro read it.
	 */
	public Object getData() {
		return data;
	}
	void setData(Object data) {
		this.data = data;
	}
	/**
	 * @return whether the change mask marks this column as changed; false when no change mask was
	 *   sent.
	 */
	public boolean isChanged() {
		return changed;
	}
	void setChanged(boolean changed) {
		this.changed = changed;
	}
}
