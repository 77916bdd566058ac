package com.ralrirex.app.qbrick.model;

import com.google.common.base.Strings;

public class KeyValuePair {
	private String key;
	private String value;

	public KeyValuePair() {
	}

	public KeyValuePair(String key) {
		this.key = key;
	}

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the Key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the Value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Parses a string and converts it to a <code>KeyValuePair</code>.
	 * 
	 * @param str
	 *            the string to be parsed
	 * @param delim
	 *            delimiter between key and value
	 * @return converted string in <code>KeyValuePair</code> or <code>null</code>
	 *         if the string could not be parsed.
	 */
	public static KeyValuePair parseKeyValuePair(String str, int delim) {
		// Stays null unless both key and value are non-empty, so "=x", "x=" or a string without
		// the delimiter all give null.
		KeyValuePair pair = null;

		if (str != null) {
			// Splits at the first delimiter only: "a=b=c" with '=' gives key "a" and value "b=c".
			int idx = str.indexOf(delim);
			if (idx >= 0) {
				String k = str.substring(0, idx);
				String v = str.substring(idx + 1);

				if (!Strings.isNullOrEmpty(k) && !Strings.isNullOrEmpty(v))
					pair = new KeyValuePair(k, v);
			}
		}

		return pair;
	}
}
