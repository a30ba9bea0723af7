package de.norrivia.authenticator.token;

/**
 * Das Betriebssystem, auf dem der Authenticator läuft.
 *
 * @param <T> Typ der ID des Betriebssystems
 */
public final class OS<T> {

    /**
     * Bitness eines Betriebssystems oder einer Java-Laufzeit
     */
    public enum Bitness {
        BIT_32(32),
        BIT_64(64);

        private final int value;

        Bitness(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String displayName;
    private final T id;
    private final Bitness bitness;

    private OS(String displayName, T id, Bitness bitness) {
        this.displayName = displayName;
        this.id = id;
        this.bitness = bitness;
    }

    /**
     * @return das laufende Betriebssystem: Name, Version als ID und Bitness aus der Architektur
     */
    public static OS<?> detect() {
        // Any architecture name containing "64", such as "amd64" or "aarch64", counts as 64-bit.
        // Everything else counts as 32-bit, including a missing property.
        String arch = System.getProperty("os.arch", "");
        // The ID is the os.version string.
        return new OS<>(System.getProperty("os.name"), System.getProperty("os.version"),
                arch.contains("64") ? Bitness.BIT_64 : Bitness.BIT_32);
    }

    public String getDisplayName() {
        return displayName;
    }

    public T getID() {
        return id;
    }

    public Bitness getBitness() {
        return bitness;
    }
}
