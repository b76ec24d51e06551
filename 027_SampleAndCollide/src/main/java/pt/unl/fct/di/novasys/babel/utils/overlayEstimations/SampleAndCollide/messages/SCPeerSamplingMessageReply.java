/*
 * Carries a reply holding one sampled host and nothing else. Its static serializer writes only
 * that host through Host.serializer. The deserializer reads one host and wraps it in a new reply,
 * so the wire form is exactly one serialized host.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class SCPeerSamplingMessageReply extends ProtoMessage {
    public final static short MSG_CODE = 2400;

    /**
     * Set only in the constructor, since the reply has no setter.
     */
    private final Host sample;

    public SCPeerSamplingMessageReply(Host sample) {
        super(MSG_CODE);
        this.sample = sample;
    }

    public Host getSample() {
        return sample;
    }

    @Override
    public String toString() {
        return "scPeerSamplingMessageReply{" +
                "sample=" + sample +
                '}';
    }

    public static final ISerializer<SCPeerSamplingMessageReply> serializer = new ISerializer<>() {
        @Override
        public void serialize(SCPeerSamplingMessageReply m, ByteBuf out) throws IOException {
            Host.serializer.serialize(m.getSample(), out);
        }

        @Override
        public SCPeerSamplingMessageReply deserialize(ByteBuf in) throws IOException {
            return new SCPeerSamplingMessageReply(Host.serializer.deserialize(in));
        }
    };
}
