/*
 * Causal label that also has a total order, usable for sorting.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.labels;

public interface OrderedCausalLabel extends CausalLabel, Comparable<OrderedCausalLabel> {
}
