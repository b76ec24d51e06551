/*
 * Pairs a delta-causal CRDT with optional CRDTTags and writes both to a byte buffer. A missing tag
 * set is represented by null, which hasTags reports and the serializer encodes as a flag.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.CRDTTags;

public class NimbusCRDT {

    private DeltaCausalCRDT crdt;
    private CRDTTags tags;

    public NimbusCRDT(DeltaCausalCRDT crdt, CRDTTags tags) {
        this.crdt = crdt;
        this.tags = tags;
    }

    public NimbusCRDT(DeltaCausalCRDT crdt) {
        this.crdt = crdt;
        this.tags = null;
    }

    public DeltaCausalCRDT getCRDT() {
        return crdt;
    }

    public CRDTTags getTags() {
        return tags;
    }

    public boolean hasTags() {
        return tags != null;
    }

    /**
     * The wire layout is the CRDT type, then the CRDT's own encoding, then a boolean marking
     * whether tags follow, then the tags if present; deserialize reads in the same order because
     * the type must be known before GenericCRDT can rebuild the body.
     */
    public static final ISerializer<NimbusCRDT> serializer = new ISerializer<NimbusCRDT>() {
        @Override
        public void serialize(NimbusCRDT nimbusCRDT, ByteBuf out) throws IOException {
            CRDTsTypes.serializer.serialize(nimbusCRDT.getCRDT().getType(), out);
            nimbusCRDT.crdt.serialize(out);
            out.writeBoolean(nimbusCRDT.tags != null);
            if (nimbusCRDT.tags != null)
                CRDTTags.serializer.serialize(nimbusCRDT.tags, out);
        }

        @Override
        public NimbusCRDT deserialize(ByteBuf in) throws IOException {
            CRDTsTypes crdtType = CRDTsTypes.serializer.deserialize(in);
            // The rebuilt object is cast to DeltaCausalCRDT, so a type whose CRDT is not
            // delta-causal fails here with ClassCastException.
            DeltaCausalCRDT crdt = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(crdtType, in);
            boolean hasTags = in.readBoolean();
            CRDTTags tags = hasTags ? CRDTTags.serializer.deserialize(in) : null;
            return new NimbusCRDT(crdt, tags);
        }
    };
}
