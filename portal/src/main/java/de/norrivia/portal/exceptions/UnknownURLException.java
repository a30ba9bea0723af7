/*
 * Unchecked exception whose constructors mirror RuntimeException's and pass every argument
 * straight through, adding no state of its own.
 */
package de.norrivia.portal.exceptions;

public class UnknownURLException extends RuntimeException {
    
    private static final long serialVersionUID = -7904708455038599272L;

    /**
     * The no-argument form leaves both message and cause null, so getMessage returns null.
     */
    public UnknownURLException() { }

    public UnknownURLException(String message) { super(message); }

    public UnknownURLException(Throwable cause) { super(cause); }

    public UnknownURLException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public UnknownURLException(String message, Throwable cause,
                                  boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
}
