/*
 * Carries a delta-causal CRDT delta together with a map from ID strings to CRDTTags, and encodes
 * both to a byte buffer. Every constructor except the one taking a map builds a fresh map, left
 * empty when no tags are given, so hasTags reports true for them and the serializer can write a
 * count.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.CRDTTags;

public class NimbusDelta {

    private DeltaCausalCRDT delta;
    private Map<String, CRDTTags> deltaTags;

    public NimbusDelta(DeltaCausalCRDT delta) {
        this.delta = delta;
        this.deltaTags = new HashMap<>();
    }

    public NimbusDelta(DeltaCausalCRDT delta, Map<String, CRDTTags> deltaTags) {
        this.delta = delta;
        this.deltaTags = deltaTags;
    }

    /**
     * A null tag set yields an empty map rather than an entry with a null value, so the map never
     * holds null under pureID.
     */
    public NimbusDelta(String pureID, DeltaCausalCRDT crdt, CRDTTags deltaTags) {
        this.delta = crdt;
        if (deltaTags != null) {
            this.deltaTags = new HashMap<>(1);
            this.deltaTags.put(pureID, deltaTags);
        }
        else
            this.deltaTags = new HashMap<>();
    }

    public NimbusDelta(String pureID, DeltaCausalCRDT crdt) {
        this.delta = crdt;
        this.deltaTags = new HashMap<>();
    }

    public Map<String, CRDTTags> getDeltaTags() {
        return deltaTags;
    }

    public DeltaCausalCRDT getDelta() {
        return delta;
    }

    public boolean hasTags() {
        return deltaTags != null;
    }

    /**
     * The layout is the CRDT type, the CRDT body, a 32-bit entry count, then for each entry its
     * UTF-8 ID followed by its tags; for two tagged IDs that is the type, the body, the int 2 and
     * two ID-and-tags pairs.
     */
    public static final ISerializer<NimbusDelta> serializer = new ISerializer<NimbusDelta>() {
        @Override
        public void serialize(NimbusDelta delta, ByteBuf out) throws IOException {
            CRDTsTypes.serializer.serialize(delta.delta.getType(), out);
            delta.delta.serialize(out);
            out.writeInt(delta.deltaTags.size());
            for (Map.Entry<String, CRDTTags> pair : delta.deltaTags.entrySet()) {
                Utils.encodeUTF8(pair.getKey(), out);
                CRDTTags.serializer.serialize(pair.getValue(), out);
            }
        }

        @Override
        public NimbusDelta deserialize(ByteBuf in) throws IOException {
            CRDTsTypes crdtType = CRDTsTypes.serializer.deserialize(in);
            DeltaCausalCRDT crdt = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(crdtType, in);
            int size = in.readInt();
            // The map is presized to the count read, and entries are put back under their IDs, so
            // a repeated ID keeps only the later tags.
            Map<String, CRDTTags> crdtTags = new HashMap<>(size);
            for (int i = 0; i < size; ++i) {
                String pureID = Utils.decodeUTF8(in);
                CRDTTags tag = CRDTTags.serializer.deserialize(in);
                crdtTags.put(pureID, tag);
            }
            return new NimbusDelta(crdt, crdtTags);
        }
    };
}
