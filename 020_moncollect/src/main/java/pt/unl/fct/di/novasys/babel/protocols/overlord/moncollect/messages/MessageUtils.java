/*
 * Holds the write and read halves of the header shared by Monitor and Collect.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.network.data.Host;

/** Wire form shared by the MON-Collect messages: operation id, then host. */
final class MessageUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private MessageUtils() {
    }

    static void serialize(UUID opId, Host host, ByteBuf out) throws IOException {
        // The UUID goes out as two longs, most significant first. readUUID gets them back in that
        // order because Java evaluates the arguments of new UUID from left to right.
        out.writeLong(opId.getMostSignificantBits());
        out.writeLong(opId.getLeastSignificantBits());
        Host.serializer.serialize(host, out);
    }

    /**
     * Reads only the id; callers read the host next with Host.serializer.
     */
    static UUID readUUID(ByteBuf in) {
        return new UUID(in.readLong(), in.readLong());
    }
}
