// Stand-in for the Facebook SDK's cancelled-by-user error (not served by any registry).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
