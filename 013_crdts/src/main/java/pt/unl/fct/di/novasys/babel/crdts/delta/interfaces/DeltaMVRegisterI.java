/*
 * Contract of a delta-based multi-value register of strings, where get returns every value
 * currently held.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;

public interface DeltaMVRegisterI extends DeltaCRDT {
    
    Set<String> get();

    DeltaMVRegisterI assign(String value);
}
