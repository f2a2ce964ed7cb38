/* Stand-in for part of the Batch SDK, which isn't served: a condition a code asks for before it gives its offer. */
package com.batch.android.a;

public class d {
	private final String type;
	private final String value;

	public d(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
