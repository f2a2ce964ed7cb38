/* Stand-in for part of the Batch SDK, which isn't served: the statuses of a code answer. */
package com.batch.android.a;

public enum c {
	SUCCESS, CONDITIONAL, INVALID, ALREADY_CONSUMED, EXPIRED;

	/** The status of that name, or null when it is unknown. */
	public static c a(String name) {
		for (c status : values()) {
			if (status.name().equalsIgnoreCase(name)) {
				return status;
			}
		}
		return null;
	}
}
