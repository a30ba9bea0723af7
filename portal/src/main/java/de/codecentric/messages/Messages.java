/*
 * Serves the user interface text for a failed update download from the "messages" resource bundle,
 * through one shared instance.
 */
package de.codecentric.messages;

import java.util.ResourceBundle;

/**
 * Die Texte der Oberfläche, aus dem Resource-Bundle messages.properties.
 */
public final class Messages {

    /**
     * The bundle is looked up once, when the class is initialised, so a missing bundle makes the
     * class fail to load.
     */
    private static final Messages INSTANCE = new Messages(ResourceBundle.getBundle("messages"));

    private final ResourceBundle bundle;

    private Messages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static Messages get() {
        return INSTANCE;
    }

    public String updateDownloadError() {
        return bundle.getString("updateDownloadError");
    }
}
