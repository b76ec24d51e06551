/*
 * Contract for delta-based CRDTs: expose the version-vector state, build a delta from a remote
 * version vector, and merge a received delta, which may throw CRDTNotValidException.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.generic;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;

public interface DeltaCRDT extends GenericCRDT {

	public VVState getReplicaState();

	public DeltaBasedCRDT generateDelta(VersionVector vvRemote);

	public boolean mergeDelta(DeltaBasedCRDT deltaCRDT) throws CRDTNotValidException;

}
