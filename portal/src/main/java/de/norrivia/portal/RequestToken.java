package de.norrivia.portal;

import java.io.Serializable;

/**
 * Das Request-Token des Portals, das jeder Portal-Request unter {@code requestToken} mitschickt.
 */
public class RequestToken implements Serializable
{

    private static final long serialVersionUID = 4185127604958117412L;
    private final String value;

    /**
     * The value is not checked. toString returns it unchanged, and that text is what requests
     * send.
     */
    public RequestToken( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }

}
