// Stand-in for the Facebook SDK's login behaviours (not served by any registry).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SUPPRESS_SSO
}
