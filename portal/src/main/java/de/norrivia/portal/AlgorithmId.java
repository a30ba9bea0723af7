package de.norrivia.portal;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifiziert die vom Portal gewuenschte Verschluesselungsalgorithmus-Kombination.
 */
public class AlgorithmId implements Serializable {

    /**
     * Serial Version ID.
     */
    private static final long serialVersionUID = 2658504802564377223L;

    private final String value;

    /**
     * Konstruktor.
     *
     * @param value Algorithmus-Bezeichner
     */
    public AlgorithmId(String value) {
        // The constructor accepts any value, including null or blank; only parse rejects those.
        this.value = value;
    }

    /**
     * @return Algorithmus-Bezeichner als String
     */
    public String asString() {
        return value;
    }

    /**
     * Parse einen String zu einem AlgorithmId Objekt.
     *
     * @param insecureInput ein String (z.B. "ECDH-AESKW+AES-256-GCM-with-Labeled-KDF")
     * @return ein entsprechendes AlgorithmId Objekt
     * @throws IllegalArgumentException falls String leer oder null ist
     */
    public static AlgorithmId parse(String insecureInput) {
        // isNotBlank rejects null, empty and whitespace-only input alike.
        if (StringUtils.isNotBlank(insecureInput)) {
            return new AlgorithmId(insecureInput);
        } else {
            throw new IllegalArgumentException("AlgorithmId darf nicht leer sein, wenn sie angegeben wurde");
        }
    }

}
