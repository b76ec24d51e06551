/*
 * Contract for state-based CRDTs: give access to the replica's VVState and merge in another
 * StateBasedCRDT, returning a boolean.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.generic;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;

public interface StateCRDT extends GenericCRDT {

  VVState getReplicaState();

  boolean merge(StateBasedCRDT other) throws CRDTNotValidException;

}
