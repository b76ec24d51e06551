/*
 * Pairs a CRDT type-and-key identifier with a CRDT instance, both set once in the constructor; the
 * map put operation reads it as its data argument.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;

public class CRDTPair {
    private CRDTTypeKeyPair key;
    private GenericCRDT value;

    public CRDTPair(CRDTTypeKeyPair key, GenericCRDT value) {
        this.key = key;
        this.value = value;
    }

    public CRDTTypeKeyPair getKey() {
        return key;
    }

    public GenericCRDT getValue() {
        return value;
    }
}
