/*
 * Contract of a delta-based last-writer-wins register of strings, whose assign returns a
 * DeltaLWWRegister.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWRegister;

public interface DeltaLWWRegisterI extends DeltaCRDT {

    String get();

    DeltaLWWRegister assign(String value);
}
