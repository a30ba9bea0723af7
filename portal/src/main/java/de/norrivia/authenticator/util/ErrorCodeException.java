/*
 * An unchecked exception that carries a NorriviaReturnCode along with its message and cause, so
 * handlers can read the code through getReturnCode.
 */
package de.norrivia.authenticator.util;

import de.norrivia.authenticator.conf.NorriviaReturnCode;

/**
 * Eine Exception, die einen Fehler-Code des Authenticators mitführt.
 */
public class ErrorCodeException extends RuntimeException {

    private static final long serialVersionUID = 3920147462016328715L;

    private final NorriviaReturnCode returnCode;

    public ErrorCodeException(String message, Throwable cause, NorriviaReturnCode returnCode) {
        super(message, cause);
        // The code is stored exactly as given.
        this.returnCode = returnCode;
    }

    public NorriviaReturnCode getReturnCode() {
        return returnCode;
    }
}
