/*
 * Contract of a delta-based sequence of serializable elements addressed by index. insertAt,
 * removeAt and getAt declare IndexOutOfBoundsException for a bad index, and get returns an
 * iterator over the elements.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import java.util.Iterator;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

public interface DeltaRGAI extends DeltaCRDT {

    DeltaRGAI insertAt(int index, SerializableType element) throws IndexOutOfBoundsException;

    DeltaRGAI removeAt(int index) throws IndexOutOfBoundsException;

    Iterator<SerializableType> get();

    SerializableType getAt(int index) throws IndexOutOfBoundsException;

}
