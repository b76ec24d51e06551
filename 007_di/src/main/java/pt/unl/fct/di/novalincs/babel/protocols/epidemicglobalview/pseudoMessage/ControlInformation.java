/*
 * Models one membership control message, an ALIVE or SUSPECT operation about a versioned peer, and
 * converts it to and from bytes. The encoding is a two-byte operation code followed by the peer in
 * VersionedPeer's own serialized form. The static factories build outgoing announcements, and
 * fromByteArray rebuilds incoming ones for the broadcast delivery handler.
 */
package pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.pseudoMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.membership.VersionedPeer;

public class ControlInformation {

    public enum Operation {
        ALIVE,
        SUSPECT
    }

    private final Operation op;
    private final VersionedPeer peer;

    public ControlInformation(Operation op, VersionedPeer peer) {
        this.op = op;
        this.peer = peer;
    }

    public byte[] toByteArray() {
        // Starts with a capacity of 32 bytes, which the buffer grows past as the operation and
        // peer are written.
        ByteBuf buf = Unpooled.buffer(32);
        this.encodeOperation(buf);
        try {
            VersionedPeer.serializer.serialize(this.peer, buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.array();
    }

    public static ControlInformation createAliveAnnouncement(VersionedPeer peer) {
        return new ControlInformation(Operation.ALIVE, peer);
    }

    public static ControlInformation createSuspectAnnouncement(VersionedPeer peer) {
        return new ControlInformation(Operation.SUSPECT, peer);
    }

    public static ControlInformation fromByteArray(byte[] buffer) throws IOException {
        ByteBuf in = Unpooled.copiedBuffer(buffer);
        // The operation code has to be read before the peer, mirroring the order used in
        // toByteArray.
        Operation op = decodeOperaton(in);
        return new ControlInformation(op, VersionedPeer.serializer.deserialize(in));
    }

    /**
     * ALIVE is written as 1 and SUSPECT as 2, and any other operation falls back to 1.
     */
    private void encodeOperation(ByteBuf out) {
        switch (this.op) {
            case SUSPECT:
                out.writeShort(2);
                break;
            case ALIVE:
            default:
                out.writeShort(1);
        }
    }

    /**
     * Any code other than 2, including unknown ones, decodes as ALIVE.
     */
    private static Operation decodeOperaton(ByteBuf in) {
        short value = in.readShort();
        switch (value) {
            case 2:
                return Operation.SUSPECT;
            case 1:
            default:
                return Operation.ALIVE;
        }
    }

    public Operation getOp() {
        return op;
    }

    public VersionedPeer getPeer() {
        return peer;
    }
}
