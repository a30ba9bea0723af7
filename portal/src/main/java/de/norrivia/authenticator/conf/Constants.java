package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.token.OS;

/**
 * Konstanten des Authenticators.
 */
public final class Constants {

    /**
     * Bitness der laufenden Java-Laufzeit (EA = Authenticator)
     */
    public static final OS.Bitness EA_BITNESS =
            "32".equals(System.getProperty("sun.arch.data.model")) ? OS.Bitness.BIT_32 : OS.Bitness.BIT_64;

    /**
     * Holds constants only and is not instantiated.
     */
    private Constants() {
    }
}
