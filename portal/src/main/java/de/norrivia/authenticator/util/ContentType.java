package de.norrivia.authenticator.util;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Die Dokumenttypen, die das Portal sendet.
 */
public enum ContentType {
    PDF("application/pdf"),
    XML("application/xml"),
    TEXT("text/plain");

    private final String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @param mimeType MIME-Typ, z.B. "application/pdf"
     * @return der passende Dokumenttyp, leer bei einem unbekannten MIME-Typ
     */
    public static Optional<ContentType> getByMimeType(String mimeType) {
        // Matching ignores case. A null value or one with parameters, such as "text/plain;
        // charset=UTF-8", gives an empty result.
        return Stream.of(values()).filter(type -> type.mimeType.equalsIgnoreCase(mimeType)).findFirst();
    }
}
