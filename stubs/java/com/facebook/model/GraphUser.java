// Stand-in for the Facebook SDK's user (not served by any registry).
package com.facebook.model;

public interface GraphUser {
	String getId();
}
