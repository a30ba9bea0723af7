/*
 * Unchecked exception that bundles a message, an error code and an optional session ticket.
 */
package de.norrivia.portal.exceptions;

import java.util.Optional;

public class PortalException extends RuntimeException {

    private static final long serialVersionUID = 2194609860676460470L;

    private final String message;

    private final String errorCode;

    private final Optional<String> sessionTicket;

    /**
     * A null sessionTicket becomes an empty Optional rather than null, so that field itself is
     * never null.
     */
    public PortalException(String message, String errorCode, String sessionTicket) {
        super(message);

        this.errorCode = errorCode;
        this.message = message;
        this.sessionTicket = Optional.ofNullable(sessionTicket);
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
