/*
 * Carries a peer-sampling request that names its source host and a walk time, and the walk time
 * can be changed on the same message object. The static serializer writes the host and then the
 * time as an eight-byte double. The deserializer reads them back in that order to build a new
 * message.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class SCPeerSamplingMessage extends ProtoMessage {
    public final static short MSG_CODE = 2399;


    private final Host source;
    /**
     * Not final, unlike source, so setWalkTime can change it after the message is constructed.
     */
    private double walkTime;


    public SCPeerSamplingMessage(Host source, double walkTime) {
        super(MSG_CODE);
        this.source = source;
        this.walkTime = walkTime;
    }

    public Host getSource() {
        return source;
    }

    public double getWalkTime() {
        return walkTime;
    }

    public void setWalkTime(double walkTime) {
        this.walkTime = walkTime;
    }

    @Override
    public String toString() {
        return "scPeerSamplingMessage{" +
                "source=" + source +
                ", walkTime=" + walkTime +
                '}';
    }

    public static final ISerializer<SCPeerSamplingMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(SCPeerSamplingMessage m, ByteBuf out) throws IOException {
            Host.serializer.serialize(m.getSource(), out);
            out.writeDouble(m.getWalkTime());
        }

        @Override
        public SCPeerSamplingMessage deserialize(ByteBuf in) throws IOException {
            Host source = Host.serializer.deserialize(in);
            // Read after the host because serialize writes it after the host; swapping either
            // order would read the double from the host's bytes.
            double walkTime = in.readDouble();

            return new SCPeerSamplingMessage(source, walkTime);
        }
    };
}
