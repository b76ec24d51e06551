/*
 * Reads and writes the wire forms the Kademlia serializers share: a byte array as a four-byte
 * length followed by its bytes, a BigInteger as that array of its two's-complement bytes, and a
 * UUID as two longs, high half first. Each read mirrors its write, so fields must be read back in
 * the order they were written.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

import io.netty.buffer.ByteBuf;

/**
 * Wire helpers shared by the Kademlia serializers: length-prefixed byte arrays, ids and keys as
 * length-prefixed two's-complement bytes, and session ids as two longs.
 */
public class SerializationUtils {

    public static void writeBytes(byte[] data, ByteBuf out) {
        out.writeInt(data.length);
        out.writeBytes(data);
    }

    public static byte[] readBytes(ByteBuf in) throws IOException {
        int len = in.readInt();
        // The prefix is checked against the readable bytes before the array is allocated, so a
        // negative or oversized length raises IOException instead of allocating a huge array.
        if (len < 0 || len > in.readableBytes())
            throw new IOException("Invalid length " + len);
        byte[] data = new byte[len];
        in.readBytes(data);
        return data;
    }

    public static void writeBigInteger(BigInteger value, ByteBuf out) {
        // toByteArray gives the minimal two's-complement form, e.g. 255 becomes the two bytes 0x00
        // 0xFF so the sign bit stays clear; readBigInteger rebuilds the same value from them.
        writeBytes(value.toByteArray(), out);
    }

    public static BigInteger readBigInteger(ByteBuf in) throws IOException {
        return new BigInteger(readBytes(in));
    }

    public static void writeUUID(UUID id, ByteBuf out) {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    public static UUID readUUID(ByteBuf in) {
        return new UUID(in.readLong(), in.readLong());
    }
}
