/*
 * Bundles an integer position with a SerializableType value as one argument; both are set once in
 * the constructor and only read afterwards.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

public class ListPair {
    private int position;
    private SerializableType value;

    public ListPair(int position, SerializableType value) {
        this.position = position;
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public SerializableType getValue() {
        return value;
    }
}
