/*
 * Contract of a delta-based last-writer-wins map keyed by CRDTTypeKeyPair, whose values are
 * GenericCRDT instances. put and delete each return a DeltaLWWCRDTMapI.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import java.util.Iterator;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWCRDTMap;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.state.utils.VersionVector;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;

/**
 * A delta-based last-writer-wins map whose values are other crdts.
 */
public interface DeltaLWWCRDTMapI extends DeltaCRDT {

    DeltaLWWCRDTMapI put(CRDTTypeKeyPair key, GenericCRDT value);

    GenericCRDT get(CRDTTypeKeyPair key);

    DeltaLWWCRDTMapI delete(CRDTTypeKeyPair key);

    Iterator<Map.Entry<CRDTTypeKeyPair, GenericCRDT>> iterator();

    /**
     * Redeclared here with a DeltaBasedCRDT result; the flavor overload below narrows its return
     * type to DeltaLWWCRDTMap.
     */
    @Override
    DeltaBasedCRDT generateDelta(VersionVector vv);

    // Generates a delta using the given flavor
    DeltaLWWCRDTMap generateDelta(VersionVector vv, CRDTsTypes.FLAVOR flavor);

    /**
     * Declared to throw CRDTNotValidException when the given CRDT cannot be merged into this map.
     */
    @Override
    DeltaBasedCRDT mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException;
}
