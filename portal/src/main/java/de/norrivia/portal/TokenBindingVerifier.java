/*
 * Wraps a token-binding verifier string in a serializable value object. parse returns null for
 * null input and otherwise wraps the text unchanged, with no checks.
 */
package de.norrivia.portal;

import java.io.Serializable;

public class TokenBindingVerifier implements Serializable
{

    private static final long serialVersionUID = 2856021472149171508L;
    private final String value;

    public TokenBindingVerifier( String value )
    {
        this.value = value;
    }

    public String asString()
    {
        return value;
    }

    public static TokenBindingVerifier parse( String insecureInput )
    {
        if ( insecureInput != null )
        {
            return new TokenBindingVerifier( insecureInput );
        }
        return null;
    }

}
