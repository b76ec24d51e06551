/*
 * Operation-based counter contract: increment and decrement return a CounterOperation describing
 * the change, and value reads the current total.
 */
package pt.unl.fct.di.novasys.babel.crdts.operation.interfaces;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.CounterOperation;

public interface OpCounterCRDTI extends GenericCRDT {

    int value();

    CounterOperation increment(int amount);

    CounterOperation decrement(int amount);
}
