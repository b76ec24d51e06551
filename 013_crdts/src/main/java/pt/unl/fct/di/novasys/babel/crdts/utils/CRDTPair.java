package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;

/**
 * Pairs a CRDT's type-and-key with its instance; used as the initial value of a nested map entry.
 */
public class CRDTPair implements Serializable {

    private final CRDTTypeKeyPair key;
    private final GenericCRDT value;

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

    @Override
    public void serialize(ByteBuf out) throws IOException {
        key.serialize(out);
        value.serialize(out);
    }
}
