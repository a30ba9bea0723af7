package de.norrivia.authenticator.domain.valueobjects;

import java.io.File;

import org.slf4j.Logger;

/**
 * Regeln für Dateinamen, unter denen Dokumente gespeichert werden.
 */
public final class FileNamePolicy {

    /** Zeichen, die ein Dateiname nicht enthalten darf, und Steuerzeichen */
    private static final String FORBIDDEN_CHARACTERS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    /** Höchstlänge eines Dateinamens */
    static final int MAX_LENGTH = 255;

    private FileNamePolicy() {
    }

    /**
     * Entfernt die Zeichen, die ein Dateiname nicht enthalten darf.
     */
    public static String checkFileNameCharacter(Logger logger, String filename) {
        return checkFileNameCharacter(logger, filename, "");
    }

    /**
     * Ersetzt die Zeichen, die ein Dateiname nicht enthalten darf, durch replacement.
     */
    public static String checkFileNameCharacter(Logger logger, String filename, String replacement) {
        // Drops or replaces backslash, slash, colon, asterisk, question mark, quote, angle
        // brackets, pipe and control characters. With an empty replacement, "a:b?.pdf" becomes
        // "ab.pdf".
        String checked = filename.replaceAll(FORBIDDEN_CHARACTERS, replacement);
        if (!checked.equals(filename)) {
            logger.info("Unzulässige Zeichen im Dateinamen [{}] ersetzt: [{}]", filename, checked);
        }
        return checked;
    }

    /**
     * Kürzt einen zu langen Dateinamen, die Endung bleibt erhalten.
     */
    public static String checkFileNameLength(Logger logger, String filename) {
        // Length is counted in chars, not bytes.
        if (filename.length() <= MAX_LENGTH) {
            return filename;
        }
        int dot = filename.lastIndexOf('.');
        // A dot at index 0 is not treated as a suffix, so ".hidden" is cut like a name without an
        // extension.
        String suffix = dot > 0 ? filename.substring(dot) : "";
        // Example: a 300-char name ending in ".pdf" keeps its first 251 chars plus ".pdf", 255
        // chars in all.
        String shortened = filename.substring(0, MAX_LENGTH - suffix.length()) + suffix;
        logger.info("Dateiname [{}] gekürzt auf [{}]", filename, shortened);
        return shortened;
    }

    /**
     * @return der vollständige Pfad der Datei im Verzeichnis folder
     */
    public static String getFileNameInTmpFolder(Logger logger, String filename, String folder) {
        // A relative folder resolves against the working directory.
        String path = new File(folder, filename).getAbsolutePath();
        logger.debug("Zieldatei: {}", path);
        return path;
    }
}
