/* Stand-in for part of the Batch SDK, which isn't served: why a code was refused. */
package com.batch.android;

public class CodeErrorInfo {
	private final String type;
	private final String message;

	public CodeErrorInfo(String type, String message) {
		this.type = type;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
