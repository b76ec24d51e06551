/*
 * Asks a peer to keep a byte payload under a key, and carries the sender's PeerInfo. The
 * serializer writes key, data and PeerInfo in sequence, and deserialize reads them in the same
 * sequence. Unlike the lookup messages, it has no session id.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.io.IOException;
import java.math.BigInteger;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.utils.SerializationUtils;
import pt.unl.fct.di.novasys.network.ISerializer;

public class StoreMessage extends ProtoMessage implements KademliaMessage {

    public static final short MSG_CODE = 0x1330;

    private final BigInteger key;
    /**
     * The array is kept by reference, so changes the caller makes after construction show up when
     * the message is serialized.
     */
    private final byte[] data;
    private final PeerInfo info;

    public StoreMessage(BigInteger key, byte[] data, PeerInfo info) {
        super(MSG_CODE);
        this.key = key;
        this.data = data;
        this.info = info;
    }

    public byte[] getData() {
        return data;
    }

    public BigInteger getKey() {
        return key;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }

    /** Wire order: key, data, sender PeerInfo. */
    public static final ISerializer<StoreMessage> serializer = new ISerializer<StoreMessage>() {
        @Override
        public void serialize(StoreMessage msg, ByteBuf out) throws IOException {
            SerializationUtils.writeBigInteger(msg.key, out);
            SerializationUtils.writeBytes(msg.data, out);
            PeerInfo.serializer.serialize(msg.info, out);
        }

        @Override
        public StoreMessage deserialize(ByteBuf in) throws IOException {
            BigInteger key = SerializationUtils.readBigInteger(in);
            // Bytes are read between the key and the PeerInfo, mirroring serialize; reordering
            // would misparse the buffer.
            byte[] data = SerializationUtils.readBytes(in);
            return new StoreMessage(key, data, PeerInfo.serializer.deserialize(in));
        }
    };
}
