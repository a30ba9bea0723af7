package de.norrivia.authenticator.crypto.exceptions;

/**
 * Die Entschlüsselung ist fehlgeschlagen, z.B. wegen einer falschen PIN.
 */
public class DecryptFailedException extends Exception {

    private static final long serialVersionUID = -3470532191734527916L;

    /**
     * Checked, so every caller of a decrypting method must handle it.
     */
    public DecryptFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
