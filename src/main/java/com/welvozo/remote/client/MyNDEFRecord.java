package com.welvozo.remote.client;

/**
 * One parsed NFC record. getType() identifies the kind, and dump() is a readable summary for
 * logging.
 */
public interface MyNDEFRecord {
	/**
	 * Returns the record type.
	 * @return record type
	 */
	public String getType();
	/**
	 * Returns string with record details
	 */
	public String dump();
}
