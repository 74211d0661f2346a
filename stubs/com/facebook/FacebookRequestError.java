// Stand-in for the Facebook SDK's FacebookRequestError: why a stand-in Request failed.
package com.facebook;

public class FacebookRequestError {

	private final String mErrorMessage;

	public FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Exception getException() {
		return new RuntimeException(mErrorMessage);
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mErrorMessage;
	}
}
