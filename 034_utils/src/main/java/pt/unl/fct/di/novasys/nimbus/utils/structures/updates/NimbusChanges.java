/*
 * Pairs information unit changes with key-value data changes so both can be passed around as one
 * value; it only stores and returns the two references.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

public class NimbusChanges<K,V> {

    private NimbusInformationUnitChanges iuChanges;
    private NimbusDataChanges<K,V> dataChanges;

    public NimbusChanges(NimbusInformationUnitChanges iuChanges, NimbusDataChanges<K, V> dataChanges) {
        this.iuChanges = iuChanges;
        this.dataChanges = dataChanges;
    }

    public NimbusInformationUnitChanges getInformationUnitChanges() {
        return iuChanges;
    }

    public NimbusDataChanges<K,V> getDataChanges() {
        return dataChanges;
    }
}
