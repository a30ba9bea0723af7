package de.norrivia.authenticator.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hilfsmethoden für Streams.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Kopiert alle Bytes von in nach out.
     *
     * @return Anzahl der kopierten Bytes
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        // Closes neither stream, and reads until in is exhausted.
        return in.transferTo(out);
    }
}
