package de.norrivia.authenticator.util;

/**
 * Eine Funktion, die eine Exception werfen darf.
 *
 * @param <T> Eingabetyp
 * @param <R> Ergebnistyp
 * @param <E> Exception-Typ
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {

    /**
     * E lets lambdas throw checked exceptions, which java.util.function.Function cannot declare.
     */
    R apply(T t) throws E;
}
