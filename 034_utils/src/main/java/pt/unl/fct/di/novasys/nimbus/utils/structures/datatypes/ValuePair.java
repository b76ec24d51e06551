/*
 * Pairs a CRDT key with an optional value. The key is either given directly or built from a string
 * and data type through NimbusUtils.generateCRDTTypeKeyPair. A null value marks a key-only pair,
 * which hasValue reports, and serialize writes the key followed by the value only when one is
 * present.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;

public class ValuePair implements Serializable {
    private CRDTTypeKeyPair key;
    private Serializable value;

    public ValuePair(CRDTTypeKeyPair key, Serializable value) {
        this.key = key;
        this.value = value;
    }

    public ValuePair(String key, ReplicatedStructuresOperations.ReplicatedDataTypes dataType, Serializable value) {
        CRDTTypeKeyPair crdtKey = NimbusUtils.generateCRDTTypeKeyPair(key, dataType);
        this.key = crdtKey;
        this.value = value;
    }

    /**
     * Leaves the value null, making this a key-only pair for which hasValue returns false.
     */
    public ValuePair(String key, ReplicatedStructuresOperations.ReplicatedDataTypes dataType) {
        CRDTTypeKeyPair crdtKey = NimbusUtils.generateCRDTTypeKeyPair(key, dataType);
        this.key = crdtKey;
        this.value = null;
    }

    public CRDTTypeKeyPair getKey() {
        return key;
    }

    public Serializable getValue() {
        return value;
    }

    public boolean hasValue() {
        return this.value != null;
    }

    @Override
    public void serialize(ByteBuf in) throws IOException {
        key.serialize(in);
        // Key-only pairs produce just the key's bytes.
        if(value != null)
            value.serialize(in);
    }
}
