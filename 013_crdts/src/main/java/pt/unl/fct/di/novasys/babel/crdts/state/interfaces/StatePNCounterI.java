/*
 * State-based counter: increment and decrement change local state directly; value reads the total.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.interfaces;

import pt.unl.fct.di.novasys.babel.crdts.state.generic.StateCRDT;

public interface StatePNCounterI extends StateCRDT {

    int value();

    void increment(int amount);

    void decrement(int amount);
}
