/*
 * Pairs a value with the timestamp of its write and supports equality, hashing and a copy of both
 * parts.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.util.Objects;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;

/**
 * A value tagged with the timestamp of the update that wrote it.
 */
public class ValueTsPair<T> {

    private final T value;
    private final Timestamp ts;

    public ValueTsPair(T value, Timestamp ts) {
        this.value = value;
        this.ts = ts;
    }

    public T getValue() {
        return value;
    }

    public Timestamp getTs() {
        return ts;
    }

    /**
     * Values that can copy themselves (SerializableType, GenericCRDT) are copied; others are
     * shared.
     */
    @SuppressWarnings("unchecked")
    public ValueTsPair<T> copy() {
        // Starts as the same reference, so a null value, or one of a class without copy, is shared
        // by the copy; a null timestamp stays null.
        T valueCopy = value;
        if (value instanceof SerializableType v)
            valueCopy = (T) v.copy();
        else if (value instanceof GenericCRDT crdt)
            valueCopy = (T) crdt.copy();
        return new ValueTsPair<>(valueCopy, ts == null ? null : ts.copy());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ValueTsPair<?> other))
            return false;
        // Objects.equals lets either field be null: two pairs with null values and equal
        // timestamps are equal.
        return Objects.equals(value, other.value) && Objects.equals(ts, other.ts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, ts);
    }

    @Override
    public String toString() {
        return "(" + value + "," + ts + ")";
    }
}
