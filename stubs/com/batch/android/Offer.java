/* Stand-in for part of the Batch SDK, which isn't served: what a code gives. */
package com.batch.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Offer {
	private final String reference;
	private final Map<String, Integer> resources = new LinkedHashMap<String, Integer>();

	public Offer(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	public Map<String, Integer> getResources() {
		return resources;
	}
}
