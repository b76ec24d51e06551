package pt.unl.fct.di.novasys.babel.protocols.storage.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * String helpers shared by the storage serializers: a string travels as its UTF-8 byte count (an
 * int) followed by the bytes.
 */
public class Utils {

    public static void encodeUTF8(String s, ByteBuf out) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    public static String decodeUTF8(ByteBuf in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.readableBytes())
            throw new IOException("Invalid string length: " + length);
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
