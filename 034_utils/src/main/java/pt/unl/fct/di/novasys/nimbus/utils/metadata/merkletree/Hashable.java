/*
 * Contract for values that supply the byte hash a MerkleNode stores.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree;

public interface Hashable {

    byte[] hash();

}
