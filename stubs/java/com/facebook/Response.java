// Stand-in for the Facebook SDK's Graph response (not served by any registry): the callers read nothing from it.
package com.facebook;

public class Response {
}
