package de.norrivia.authenticator.crypto.exceptions;

/**
 * Interner Fehler des Authenticators, z.B. beim Bauen oder Lesen von JSON.
 */
public class AuthenticatorInternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 6415298718022861390L;

    /**
     * Unchecked, so callers need not declare it. The cause is kept for logging.
     */
    public AuthenticatorInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
