/*
 * Holds the observable JavaFX state of an update check or download: a State, a status Message, a
 * progress value, a filename and a visibility flag derived from the state. Each State carries a
 * factory for its default message and an active flag. The constructor ties visibility and progress
 * to state changes. resetValues refuses to clear anything while the state is active, so a running
 * check or download keeps its values.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.helper.BindingHelper;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.updater.VersionCheckResult;

import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder für den Downloadfortschritt
 */
public class DownloadInfo {

    private static final Logger log = LoggerFactory.getLogger(DownloadInfo.class);

    /**
     * The lambdas given to withDetailsAction read this static field when they run, not when the
     * enum constant or the message is created, so a value assigned later is still seen.
     */
    public static Runnable dirtyAction;

    /**
     * Status-Werte für Downloads
     */
    public enum State {
        /**
         * Message::new yields an empty message; NONE is inactive.
         */
        NONE(Message::new, false),
        /**
         * CHECKING and DOWNLOADING are the only constants created with active set to true.
         */
        CHECKING(() -> new Message()
                .withMessageType(MessageType.WAITING)
                .withTitle("Suche nach neuen Updates")
                .withDetails("Bitte warten Sie, bis die Update-Prüfung erfolgreich abgeschlossen ist."), true),
        CHECKING_COMPLETE_NEW_VERSION(() -> new Message()
                .withText("Neue Version verfügbar")
                .withDetailsAction(() -> dirtyAction)
                .withMessageType(MessageType.INFORMATION), false),
        CHECKING_COMPLETE_NONE(() -> new Message()
                .withText("Versionsprüfung abgeschlossen")
                .withDetailsAction(() -> dirtyAction)
                .withMessageType(MessageType.INFORMATION), false),
        DOWNLOADING(() -> new Message()
                .withText("Update wird heruntergeladen")
                .withDetailsAction(() -> dirtyAction)
                .withMessageType(MessageType.INFORMATION), true),
        DOWNLOAD_COMPLETE(() -> new Message()
                .withText("Update bereit zur Installation")
                .withDetailsAction(() -> dirtyAction)
                .withMessageType(MessageType.INFORMATION), false),
        ERROR(() -> new Message()
                .withText("Es ist ein Fehler aufgetreten")
                .withMessageType(MessageType.ERROR), false);

        /**
         * Supplier rather than a stored Message, so each state hands out a fresh message on every
         * call.
         */
        private final Supplier<Message> defaultMessage;
        /**
         * Read by resetValues and getStateActiveBinding to tell whether work is still running.
         */
        private final boolean active;

        State(Supplier<Message> defaultMessage, boolean active) {
            this.defaultMessage = defaultMessage;
            this.active = active;
        }

        public Message createDefaultMessage() {
            return defaultMessage.get();
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Starts at NONE, so the bound visibility starts as false.
     */
    private final ReadOnlyObjectWrapper<State> stateProperty = new ReadOnlyObjectWrapper<>(State.NONE);
    private final SimpleStringProperty filenameProperty = new SimpleStringProperty("Undefinierter Dateiname");
    private final ReadOnlyBooleanWrapper visibleProperty = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyObjectWrapper<Message> messageProperty = new ReadOnlyObjectWrapper<>(new Message().withMessageType(MessageType.NONE));

    /**
     * Holds 0 at NONE, 1 at DOWNLOAD_COMPLETE, and -1 after resetValues; other values are set by
     * callers.
     */
    private final SimpleDoubleProperty progressProperty = new SimpleDoubleProperty(0);

    /**
     * Returns false and changes nothing while the state is active. Otherwise, e.g. from
     * DOWNLOAD_COMPLETE: the switch to NONE fires the listener, which sets progress to 0, and the
     * next line then sets it to -1, so -1 is the final value.
     */
    public boolean resetValues() {
        if (getState().isActive()) {
            return false;
        }
        setStateWithDefaultMessage(State.NONE);
        progressProperty.set(-1);
        setVersionCheckResult(null);
        return true;

    }

    /**
     * The null check keeps the binding false if the state is ever set to null through
     * setStateWithMessage.
     */
    public BooleanBinding getStateActiveBinding() {
        return BindingHelper.createPropertyValueBooleanBinding(stateProperty,
                state -> state != null && state.isActive());
    }

    public SimpleDoubleProperty progressProperty() {
        return progressProperty;
    }

    public ReadOnlyObjectProperty<Message> messageProperty() {
        return messageProperty.getReadOnlyProperty();
    }

    public State getState() {
        return stateProperty.get();
    }

    /**
     * The message is set before the state, so state listeners already see the matching message.
     */
    public void setStateWithMessage(State state, Message message) {
        if (log.isTraceEnabled()) {
            log.trace("Setze neuen Status: {}", state);
        }
        setMessage(message);
        stateProperty.set(state);
    }

    public void setStateWithDefaultMessage(State state) {
        setStateWithMessage(state, state.createDefaultMessage());
    }

    public void setMessage(Message message) {
        messageProperty.set(message);
    }

    /**
     * A plain field, not a property, so changes are not observed; resetValues clears it.
     */
    private VersionCheckResult versionCheckResult;

    public void setVersionCheckResult(VersionCheckResult versionCheckResult) {
        this.versionCheckResult = versionCheckResult;
    }

    public VersionCheckResult getVersionCheckResult() {
        return versionCheckResult;
    }

    public DownloadInfo() {
        // Visible for every state except NONE and CHECKING_COMPLETE_NONE; for example ERROR and
        // CHECKING are shown.
        visibleProperty.bind(Bindings.createBooleanBinding(() -> {
            State state = stateProperty.get();
            return state != null && state != State.CHECKING_COMPLETE_NONE && state != State.NONE;
        }, stateProperty));

        // Progress is pinned only for these two states; all other transitions leave it as it is.
        stateProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue == State.DOWNLOAD_COMPLETE) {
                progressProperty.set(1);
            }
            if (newValue == State.NONE) {
                progressProperty.set(0);
            }
        });
    }

    public ReadOnlyObjectProperty<State> stateProperty() {
        return stateProperty.getReadOnlyProperty();
    }

    public SimpleStringProperty filenameProperty() {
        return filenameProperty;
    }

    public ReadOnlyBooleanProperty visibleProperty() {
        return visibleProperty.getReadOnlyProperty();
    }
}
