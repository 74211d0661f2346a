/*
 * Checked exception that wraps the underlying failure when no network connection can be made.
 */
package com.b2.livewants.data;

public class NoConnectionException extends Exception {

	private static final long serialVersionUID = -1317637371429812553L;

	public NoConnectionException(Exception e){
		super(e);
	}

}
