/*
 * Bundles an integer result code with a message and optional cause, and offers shared OK and ERROR
 * instances with no cause.
 */
package org.util;

public class Status
{
	/**
	 * The only constructor always overwrites this -1 default.
	 */
	public int code = -1;
	public static final int ERROR = 1;
	public static final int OK = 0;
	
	public static final Status ERROR_STATUS = new Status(null, "ERROR", Status.ERROR );
	public static final Status OK_STATUS = new Status(null, "OK", Status.OK );

	public Throwable cause;
	public String message;

	public Status( Throwable _cause, String _message, int _code )
	{
		cause = _cause;
		message = _message;
		code = _code;
	}
}
