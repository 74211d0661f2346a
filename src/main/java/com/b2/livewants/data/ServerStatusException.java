/*
 * Checked exception carrying a server status code beside its message. toString shows both, so code
 * 404 with message "Not found" prints the class name, ": Not found (Code: 404)"; a null message is
 * shown empty.
 */
package com.b2.livewants.data;

public class ServerStatusException extends Exception {

	private static final long serialVersionUID = -7570169500013747394L;

	private int mCode;

	public ServerStatusException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		String msg = getLocalizedMessage();
		if (msg == null) {
			msg = "";
		}
		return String.format("%1$s: %2$s (Code: %3$s)", getClass().getName(),
				msg, getCode());
	}
}
