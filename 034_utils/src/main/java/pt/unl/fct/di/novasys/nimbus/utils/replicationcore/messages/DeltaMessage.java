/*
 * Carries one object's joined delta to a peer together with a sequence number and the sending
 * host. On the wire come the NimbusID, the int sequence number, the host, and then the
 * NimbusDelta; deserialize reads them in that order and rebuilds the message through the
 * constructor.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class DeltaMessage extends ProtoMessage {

    public final static short MSG_CODE = 6401;

    private NimbusDelta delta;
    /**
     * When built by handleDeltaPropagation, this is the sender's current sequence number, the
     * exclusive upper bound of the deltas joined into the payload.
     */
    private int seqNumber;
    private Host origin;
    private NimbusID nimbusID;

    public DeltaMessage(NimbusID nimbusID, NimbusDelta delta, int seqNumber, Host origin) {
        super(MSG_CODE);
        this.delta = delta;
        this.seqNumber = seqNumber;
        this.origin = origin;
        this.nimbusID = nimbusID;
    }

    public NimbusDelta getDelta() {
        return delta;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public Host getOrigin() {
        return origin;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public static final ISerializer<DeltaMessage> serializer = new ISerializer<DeltaMessage>() {
        @Override
        public void serialize(DeltaMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            // Written as a fixed four-byte int, matching readInt on the receiving side.
            out.writeInt(msg.seqNumber);
            Host.serializer.serialize(msg.origin, out);
            NimbusDelta.serializer.serialize(msg.delta, out);
        }

        @Override
        public DeltaMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            NimbusDelta delta = NimbusDelta.serializer.deserialize(in);
            return new DeltaMessage(nimbusID, delta, seqNumber, origin);
        }
    };
}
