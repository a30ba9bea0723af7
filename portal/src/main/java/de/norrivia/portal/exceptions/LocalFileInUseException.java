package de.norrivia.portal.exceptions;

import java.io.File;

/**
 * Eine Exception, die ausgelöst wird, falls das gegebene Ziel-File bereits existiert
 * und geöffnet ist.
 *
 */

public class LocalFileInUseException extends RuntimeException {
	private final File file;

	public LocalFileInUseException(File file, Throwable cause) {
		super(cause);
		this.file = file;
	}

	/**
	 * Rebuilt from the path on every call. The cause's message is not included, and a null file
	 * throws here.
	 */
	@Override
	public String getMessage() {
		return "Die Datei\n\n" + file.getAbsolutePath() + "\n\n" + "existiert bereits, ist geöffnet und kann daher nicht überschrieben werden.";
	}
}
