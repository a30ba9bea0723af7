/*
 * A chainable holder for a message shown to the user: each with-method sets one field and returns
 * the same object, and fromThrowable starts an error message from an exception's text.
 */
package de.norrivia.authenticator.javafx.controllers;

import java.util.function.Supplier;

/**
 * Der Text, den eine Oberfläche für einen Zustand anzeigt.
 */
public class Message {

    /**
     * Stays NONE until withMessageType sets another type.
     */
    private MessageType messageType = MessageType.NONE;
    private String title;
    private String text;
    private String details;
    private Supplier<Runnable> detailsAction;

    /**
     * @return eine Fehlermeldung mit der Meldung des Throwables als Text
     */
    public static Message fromThrowable(Throwable throwable) {
        // The text is null when the throwable has no message.
        return new Message().withMessageType(MessageType.ERROR).withText(throwable.getMessage());
    }

    public Message withMessageType(MessageType messageType) {
        // The instance is changed in place, not copied, so anyone holding this Message sees every
        // later with-call.
        this.messageType = messageType;
        return this;
    }

    public Message withTitle(String title) {
        this.title = title;
        return this;
    }

    public Message withText(String text) {
        this.text = text;
        return this;
    }

    public Message withDetails(String details) {
        this.details = details;
        return this;
    }

    public Message withDetailsAction(Supplier<Runnable> detailsAction) {
        this.detailsAction = detailsAction;
        return this;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDetails() {
        return details;
    }
}
