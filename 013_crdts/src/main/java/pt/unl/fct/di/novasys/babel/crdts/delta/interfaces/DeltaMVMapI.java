/*
 * Contract of a delta-based multi-value map from string keys to serializable values; get returns a
 * set because one key may hold several values.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

public interface DeltaMVMapI extends DeltaCRDT {
    DeltaMVMapI put(String key, SerializableType value);

    Set<SerializableType> get(String key);

    DeltaMVMapI delete(String key);

    Iterator<Map.Entry<String, Set<SerializableType>>> iterator();
}
