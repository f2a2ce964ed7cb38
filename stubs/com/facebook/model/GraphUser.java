/* Stand-in for the Facebook SDK's GraphUser: only the user id. */
package com.facebook.model;

public interface GraphUser {
	String getId();
}
