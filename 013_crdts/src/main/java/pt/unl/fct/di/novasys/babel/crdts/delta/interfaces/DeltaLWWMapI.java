/*
 * Contract of a delta-based last-writer-wins map from string keys to serializable values; put and
 * delete each return a DeltaLWWMapI, and iterator walks the key/value entries.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import java.util.Iterator;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

public interface DeltaLWWMapI extends DeltaCRDT {

    DeltaLWWMapI put(String key, SerializableType value);

    SerializableType get(String key);

    DeltaLWWMapI delete(String key);

    Iterator<Map.Entry<String, SerializableType>> iterator();
}
