/*
 * Contract of a delta-based last-writer-wins set of serializable elements; add and remove each
 * return a DeltaLWWSetI, and lookup tests membership.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import java.util.Iterator;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

public interface DeltaLWWSetI extends DeltaCRDT {

    DeltaLWWSetI add(SerializableType element);

    DeltaLWWSetI remove(SerializableType element);

    boolean lookup(SerializableType element);

    Iterator<SerializableType> iterator();
}
