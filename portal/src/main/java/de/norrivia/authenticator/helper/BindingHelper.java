package de.norrivia.authenticator.helper;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;

/**
 * Hilfsmethoden für JavaFX-Bindings.
 */
public final class BindingHelper {

    private BindingHelper() {
    }

    /**
     * @return ein BooleanBinding, das das Prädikat auf den Wert der Property anwendet und bei jeder Änderung neu berechnet wird
     */
    public static <T> BooleanBinding createPropertyValueBooleanBinding(ObservableValue<T> property, Predicate<T> predicate) {
        // The property is the binding's only dependency. If the predicate reads any other
        // observable, the binding does not update when that observable changes.
        return Bindings.createBooleanBinding(() -> predicate.test(property.getValue()), property);
    }
}
