package de.norrivia.authenticator.javafx.controllers;

/**
 * Art einer Meldung an den Benutzer.
 */
public enum MessageType {
    /**
     * NONE is the type of a newly created Message.
     */
    NONE,
    WAITING,
    INFORMATION,
    ERROR
}
