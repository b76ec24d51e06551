/*
 * Compares labels causally: negative means before, positive after, zero equal or concurrent.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.labels;

public interface CausalLabel {
    int causalRelation(CausalLabel other);
}
