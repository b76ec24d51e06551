/*
 * Immutable key and value pair; both parts are stored as given and may be null.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes;

public class NimbusPair<K, V> {

    private final K key;
    private final V value;

    public NimbusPair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
