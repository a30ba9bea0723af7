/*
 * Static factory that hides the concrete types: buildPortal returns a new PortalImpl for the given
 * Config, and buildNorriviaXmlSignature returns a fresh NorriviaXmlSignature.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;

public final class PortalFactory
{

    private PortalFactory()
    {

    }

    public static Portal buildPortal(Config config)
    {
        return new PortalImpl(config);
    }

    public static NorriviaXmlSignature buildNorriviaXmlSignature() {
        return new NorriviaXmlSignature();
    }
    

}
