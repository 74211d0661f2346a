/*
 * Checked exception thrown by LocationService.getLocation when no location fix exists.
 */
package com.b2.livewants.data;

public class NoLocationException extends Exception {

	private static final long serialVersionUID = -1317637371429812553L;

}
