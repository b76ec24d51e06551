/*
 * Carries the address of a joining node together with a hop counter. The counter is the only
 * mutable field: decrementTTL lowers it in place on the message object. The serializer writes the
 * host first and then the counter as a 16-bit short, and reads them back in that same order.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Random walk announcing a new node. Each hop decrements the time to live; the node where the walk
 * ends adds the new node to its active view.
 */
public class ForwardJoinMessage extends ProtoMessage {

    public final static short MSG_CODE = 412;

    private final Host newNode;
    /**
     * Not final because decrementTTL changes it on this object, so a later serialize writes the
     * lowered value.
     */
    private short ttl;

    public ForwardJoinMessage(Host newNode, short ttl) {
        super(MSG_CODE);
        this.newNode = newNode;
        this.ttl = ttl;
    }

    public Host getNewNode() {
        return newNode;
    }

    public short getTTL() {
        return ttl;
    }

    /**
     * Uses pre-decrement, so the new value is returned: a ttl of 3 becomes 2 and 2 is returned.
     * Nothing stops it going below zero.
     */
    public short decrementTTL() {
        return --ttl;
    }

    @Override
    public String toString() {
        return "ForwardJoinMessage{newNode=" + newNode + ", ttl=" + ttl + "}";
    }

    /**
     * Wire layout is the Host encoding followed by 2 bytes of ttl; deserialize must read the same
     * fields in the same order.
     */
    public static final ISerializer<ForwardJoinMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(ForwardJoinMessage m, ByteBuf out) throws IOException {
            Host.serializer.serialize(m.newNode, out);
            out.writeShort(m.ttl);
        }

        @Override
        public ForwardJoinMessage deserialize(ByteBuf in) throws IOException {
            Host newNode = Host.serializer.deserialize(in);
            return new ForwardJoinMessage(newNode, in.readShort());
        }
    };
}
