/*
 * Acknowledgement naming an object, a sequence number and the acknowledging host. Its serializer
 * writes the int sequence number, then the host, then the NimbusID, and reads them back in that
 * order. The constructor takes the ID first, which differs from the wire order.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class AckMessage extends ProtoMessage {

    /**
     * Each message class in this package uses its own code, from 6400 to 6405.
     */
    public final static short MSG_CODE = 6400;

    private int seqNumber;
    private Host origin;
    private NimbusID nimbusID;

    public AckMessage(NimbusID nimbusID, int seqNumber, Host origin) {
        super(MSG_CODE);
        this.nimbusID = nimbusID;
        this.seqNumber = seqNumber;
        this.origin = origin;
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

    public static final ISerializer<AckMessage> serializer = new ISerializer<AckMessage>() {
        @Override
        public void serialize(AckMessage msg, ByteBuf out) throws IOException {
            out.writeInt(msg.getSeqNumber());
            Host.serializer.serialize(msg.getOrigin(), out);
            // The field is read directly while the other two use getters; the bytes are the same
            // either way.
            NimbusID.serializer.serialize(msg.nimbusID, out);
        }

        @Override
        public AckMessage deserialize(ByteBuf in) throws IOException {
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            return new AckMessage(nimbusID, seqNumber, origin);
        }
    };
}
