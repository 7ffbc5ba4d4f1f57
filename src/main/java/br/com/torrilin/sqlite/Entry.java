/*
 * A key fixed at construction and a value that can be replaced, the row shape KeychainDataSource
 * stores and reads.
 */
package br.com.torrilin.sqlite;

/**
 * One stored key and its value.
 */
public class Entry {

	private final String key;
	private String value;

	public Entry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
