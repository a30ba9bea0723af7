package de.norrivia.authenticator.conf;

/**
 * Fehler-Codes des Authenticators.
 */
public enum NorriviaReturnCode {
    /**
     * The string value equals the constant's name, and getValue returns it unchanged.
     */
    NETWORK_ERROR("NETWORK_ERROR");

    private final String value;

    NorriviaReturnCode(String value) {
        this.value = value;
    }

    /**
     * @return der Code als String
     */
    public String getValue() {
        return value;
    }
}
