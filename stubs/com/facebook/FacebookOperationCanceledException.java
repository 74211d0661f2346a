// Stand-in for the Facebook SDK's FacebookOperationCanceledException (a login the user cancelled).
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
