package de.norrivia.authenticator.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hilfsmethoden für Dateien und die Verzeichnisse des Authenticators.
 */
public final class FileHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileHelper.class);

    private FileHelper() {
    }

    /**
     * @return das Benutzerverzeichnis des Authenticators in user.home, wird bei Bedarf angelegt
     */
    public static File getNorriviaAuthenticatorUserDirectory() {
        // The directory name starts with a dot, which makes it hidden on Unix-like systems.
        return createdDirectory(new File(System.getProperty("user.home"), ".NorriviaAuthenticator"));
    }

    /**
     * @return das Verzeichnis für heruntergeladene Dokumente, wird bei Bedarf angelegt
     */
    public static File getDownloadDirectory() {
        return createdDirectory(new File(getNorriviaAuthenticatorUserDirectory(), "downloads"));
    }

    static File createdDirectory(File directory) {
        // A failed mkdirs is only logged; the caller still gets the path, and later file access in
        // it fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOGGER.error("Verzeichnis konnte nicht angelegt werden: {}", directory.getAbsolutePath());
        }
        return directory;
    }

    /**
     * @return der Dateiname ohne Endung, mindestens drei Zeichen lang (für File.createTempFile)
     */
    public static String getFilenamePrefix(String filename) {
        int dot = filename.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot, as in ".pdf", in the prefix.
        String prefix = dot > 0 ? filename.substring(0, dot) : filename;
        // Example: "ab.pdf" gives "ab_" and "x" gives "x__", because File.createTempFile rejects
        // prefixes shorter than three chars.
        return prefix.length() < 3 ? (prefix + "___").substring(0, 3) : prefix;
    }

    /**
     * @return die Endung des Dateinamens ohne Punkt, leer wenn er keine hat
     */
    public static Optional<String> getFilenameSuffix(String filename) {
        int dot = filename.lastIndexOf('.');
        // A trailing dot ("name.") and a leading dot (".pdf") both give an empty result.
        return dot > 0 && dot < filename.length() - 1 ? Optional.of(filename.substring(dot + 1)) : Optional.empty();
    }

    /**
     * Überschreibt und löscht die Datei, wenn die JVM endet.
     */
    public static void wipeFileOnShutDown(File file) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // Overwrites the file with zeros, using one buffer as large as the file.
                raf.write(new byte[(int) raf.length()]);
            } catch (IOException e) {
                LOGGER.warn("Datei konnte nicht überschrieben werden: {}", file.getAbsolutePath(), e);
            }
            // Deletion runs even if the overwrite failed.
            delete(file);
        }));
    }

    /**
     * @return true, wenn die Datei danach nicht mehr existiert
     */
    public static boolean delete(File file) {
        // Also true when the file never existed.
        return file.delete() || !file.exists();
    }
}
