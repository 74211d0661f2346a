package com.b2.livewants.data;

/**
 * Should be thrown when events occur that are related to the format of the data received from the
 * server.
 * 
 */
public class DataFormatException extends Exception {
	private static final long serialVersionUID = -3534681429140665746L;
	private String mData;

	public DataFormatException(final String detailMessage, final String data, final Exception innerExceptoion) {
		super(detailMessage, innerExceptoion);
		this.mData = data;
	}

	public String getData() {
		return mData;
	}

	@Override
	public String toString() {
		// The cause is appended so that a logged toString shows the underlying parse error as
		// well.
		String ret = super.toString();
		if (this.getCause() != null) {
			ret = ret + "\n" + this.getCause().toString();
		}

		return ret;
	};
}
