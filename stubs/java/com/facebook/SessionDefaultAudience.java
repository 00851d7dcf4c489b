// Stand-in for the Facebook SDK's audience of posts (not served by any registry).
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS, EVERYONE
}
