/* Stand-in for part of the Batch SDK, which isn't served: the kinds of server answers. */
package com.batch.android.c;

public enum e {
	CODE
}
