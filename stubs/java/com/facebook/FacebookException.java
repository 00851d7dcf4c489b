// Stand-in for the Facebook SDK's error (not served by any registry).
package com.facebook;

public class FacebookException extends RuntimeException {
}
