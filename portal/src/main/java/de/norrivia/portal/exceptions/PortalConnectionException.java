/*
 * Every constructor funnels into the two-argument one, using an empty message or a null cause
 * where one is omitted, so each instance carries NorriviaReturnCode.NETWORK_ERROR.
 */
package de.norrivia.portal.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

public class PortalConnectionException extends ErrorCodeException {
	public PortalConnectionException() {
		this("", null);
	}
	
	public PortalConnectionException(String message) {
		this(message, null);
	}

	public PortalConnectionException(Throwable cause) {
		this("", cause);
	}

	public PortalConnectionException(String message, Throwable cause) {
		super(message, cause, NorriviaReturnCode.NETWORK_ERROR);
	}
}
