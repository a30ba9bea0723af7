package de.norrivia.authenticator.updater;

/**
 * Ergebnis einer Versionsprüfung.
 */
public class VersionCheckResult {

    private final String version;

    /**
     * @param version die neue Version
     */
    public VersionCheckResult(String version) {
        // Stored as given, with no format or null check.
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
