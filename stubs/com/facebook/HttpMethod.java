// Stand-in for the Facebook SDK's HttpMethod: the request methods FacebookClient uses.
package com.facebook;

public enum HttpMethod {
	/**
	 * No DELETE, which the SDK has.
	 */
	GET, POST
}
