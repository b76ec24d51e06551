/*
 * Contract of a delta-based counter whose int value is raised by increment and lowered by
 * decrement.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.interfaces;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;

public interface DeltaPNCounterI extends DeltaCRDT{

    int value();

    DeltaPNCounterI increment (int amount);

    DeltaPNCounterI decrement (int amount);
}
