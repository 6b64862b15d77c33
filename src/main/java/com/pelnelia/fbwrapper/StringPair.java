/*
 * Holds a key and a value string; ItemAdapter shows only the value.
 */
package com.pelnelia.fbwrapper;

public class StringPair {
	String key = null;
	String value = null;
	
	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getKey() {
		return key;
	}
}
