/*
 * Unchecked exception that records the HTTP status code of a server response and, once setBody is
 * called, the response body.
 */
package de.norrivia.portal.exceptions;

public class UnexpectedServerResponseException extends RuntimeException {

	private static final long serialVersionUID = -2924267799465490253L;

	/**
	 * Stays 0 when the (message, cause) constructor is used, because only the other constructors
	 * assign it.
	 */
	private int httpResponseCode;

	/**
	 * Null until setBody is called, since no constructor sets it.
	 */
	private String body;

	public UnexpectedServerResponseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UnexpectedServerResponseException(int httpResponseCode) {
		// Message and cause are left null here, so only the status code is recorded.
		super();
        this.httpResponseCode = httpResponseCode;
	}
	
	public UnexpectedServerResponseException(int httpResponseCode, String message) {
		super(message);
        this.httpResponseCode = httpResponseCode;
	}

	public UnexpectedServerResponseException(int httpResponseCode, Throwable cause) {
		super(cause);
        this.httpResponseCode = httpResponseCode;
	}

	public UnexpectedServerResponseException(int httpResponseCode, String message, Throwable cause) {
		super(message, cause);
        this.httpResponseCode = httpResponseCode;
	}

	public UnexpectedServerResponseException(int httpResponseCode, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
        this.httpResponseCode = httpResponseCode;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
}
