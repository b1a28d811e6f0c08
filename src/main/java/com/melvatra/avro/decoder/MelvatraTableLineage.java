package com.melvatra.avro.decoder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class defines table lineage. meaning - information regarding the source table, 
 *   including the table name, schema, task and server.  
 */
public class MelvatraTableLineage {
	private String server;
	private String taskName;
	private String schemaName;
	private String tableName;
	private long tableVersion;
	private Date timestamp;
	
	/**
	 * @return name or IP of the server hosting the Melvatra task.
	 */
	public String getServer() {
		return server;
	}
	void setServer(String server) {
		this.server = server;
	}
	/**
	 * @return name of the Melvatra task that replicates the table in question.
	 */
	public String getTaskName() {
		return taskName;
	}
	void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	/**
	 * @return schema/database name of the source table which data is contained within the messages.
	 */
	public String getSchemaName() {
		return schemaName;
	}
	void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	/**
	 * @return name of the source table which data is contained within the messages.
	 */
	public String getTableName() {
		return tableName;
	}
	void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * @return version of the table, can be used to supply the table version of source table. 
	 */
	public long getTableVersion() {
		return tableVersion;
	}
	void setTableVersion(long tableVersion) {
		this.tableVersion = tableVersion;
	}
	/**
	 * @return Timestamp of this table lineage.
	 */
	public Date getTimestamp() {
		return timestamp;
	}
	/**
	 * The pattern has no zone, so the text is read in the JVM's default time zone. The formatter
	 * is created per call because SimpleDateFormat is not thread-safe.
	 */
	public void setTimestamp(String timestamp) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		try {
			// Parsing is lenient and stops after the pattern, so trailing text is ignored and
			// out-of-range fields roll over. For example, month 13 becomes January of the next
			// year.
			this.timestamp = format.parse(timestamp);
		} catch (ParseException e) {
			// Fall back to the epoch on an unparsable timestamp.
			this.timestamp = new Date(0);
		}
	}
}
