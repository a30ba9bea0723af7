/*
 * Unchecked exception with no state of its own; each constructor forwards its arguments unchanged
 * to RuntimeException, so methods that throw it need no throws clause.
 */
package de.norrivia.portal.exceptions;

public class InvalidRequestTokenException extends RuntimeException {

    private static final long serialVersionUID = -2289294574663938077L;

    public InvalidRequestTokenException() { }

    public InvalidRequestTokenException(String message) { super(message); }

    public InvalidRequestTokenException(Throwable cause) { super(cause); }

    public InvalidRequestTokenException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * The two flags control whether suppressed exceptions are recorded and whether a stack trace
     * is filled in when the exception is created.
     */
    public InvalidRequestTokenException(String message, Throwable cause,
                                  boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
}
