package pt.unl.fct.di.tardis.babel.iot.api;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Decides which input values a reactive request reports.
 */
public class Threshold<T> {

    private final Predicate<T> accepts;

    private Threshold(Predicate<T> accepts) {
        this.accepts = accepts;
    }

    /**
     * Accepts a value equal to any of the given ones.
     */
    public static <T> Threshold<T> any(Set<T> values) {
        Set<T> copy = Set.copyOf(values);
        return new Threshold<>(copy::contains);
    }

    public boolean test(T value) {
        return value != null && accepts.test(value);
    }
}
