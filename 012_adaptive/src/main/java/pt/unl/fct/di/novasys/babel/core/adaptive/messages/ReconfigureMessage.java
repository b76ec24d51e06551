/*
 * Encodes a map of field names to new values as a network message for a remote adaptive protocol.
 * The constructor takes an ordered, read-only copy of the map. The shared serializer writes an
 * entry count and then, in map order, each name as a length-prefixed UTF-8 string, a one-byte type
 * tag, and the value in that type's fixed-width or string encoding. Deserialization reads the same
 * layout back into a fresh map and rebuilds the message through the constructor.
 */
package pt.unl.fct.di.novasys.babel.core.adaptive.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Carries a reconfiguration to a remote adaptive protocol: adaptive field names and their new
 * values. Values may be boxed primitives or Strings; each travels with a type tag, so it arrives
 * with the same type it was sent with.
 */
public class ReconfigureMessage extends ProtoMessage {

    public static final short MSG_ID = 801;

    /**
     * These tags are written before each value, and serialize and deserialize must use the same
     * numbers; changing one makes messages unreadable by peers built with the old numbering.
     */
    private static final byte INT = 0, LONG = 1, SHORT = 2, BYTE = 3, BOOLEAN = 4, DOUBLE = 5, FLOAT = 6, CHAR = 7, STRING = 8;

    private final Map<String, Object> fields;

    public ReconfigureMessage(Map<String, Object> fields) {
        super(MSG_ID);
        // The copy keeps the caller's iteration order, which becomes the wire order, and later
        // changes to the caller's map do not reach the message.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Iterates the read-only view, so calling remove on this iterator throws
     * UnsupportedOperationException.
     */
    public Iterator<Map.Entry<String, Object>> iterator() {
        return fields.entrySet().iterator();
    }

    @Override
    public String toString() {
        return "ReconfigureMessage" + fields;
    }

    /**
     * The length prefix counts UTF-8 bytes, not chars: "gossip-ç" is 8 chars but writes a length
     * of 9, because ç takes two bytes.
     */
    private static void writeString(String s, ByteBuf out) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    private static String readString(ByteBuf in) throws IOException {
        int len = in.readInt();
        // A negative or oversized length from a corrupt buffer is rejected before the array is
        // allocated.
        if (len < 0 || len > in.readableBytes())
            throw new IOException("Invalid string length: " + len);
        byte[] bytes = new byte[len];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static final ISerializer<ReconfigureMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(ReconfigureMessage msg, ByteBuf out) throws IOException {
            out.writeInt(msg.fields.size());
            for (Map.Entry<String, Object> e : msg.fields.entrySet()) {
                writeString(e.getKey(), out);
                Object v = e.getValue();
                if (v instanceof Integer i) {
                    out.writeByte(INT).writeInt(i);
                } else if (v instanceof Long l) {
                    out.writeByte(LONG).writeLong(l);
                } else if (v instanceof Short s) {
                    out.writeByte(SHORT).writeShort(s);
                } else if (v instanceof Byte b) {
                    out.writeByte(BYTE).writeByte(b);
                } else if (v instanceof Boolean b) {
                    out.writeByte(BOOLEAN).writeBoolean(b);
                } else if (v instanceof Double d) {
                    out.writeByte(DOUBLE).writeDouble(d);
                } else if (v instanceof Float f) {
                    out.writeByte(FLOAT).writeFloat(f);
                } else if (v instanceof Character c) {
                    out.writeByte(CHAR).writeChar(c);
                } else if (v instanceof String s) {
                    out.writeByte(STRING);
                    writeString(s, out);
                } else {
                    // A null value, or a value of any type outside the nine tags, is refused with
                    // the field's name in the message.
                    throw new IOException("Field " + e.getKey() + " has a value of unsupported type "
                            + (v == null ? "null" : v.getClass().getCanonicalName()));
                }
            }
        }

        @Override
        public ReconfigureMessage deserialize(ByteBuf in) throws IOException {
            int size = in.readInt();
            Map<String, Object> fields = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                String name = readString(in);
                byte tag = in.readByte();
                Object value = switch (tag) {
                    case INT -> in.readInt();
                    case LONG -> in.readLong();
                    case SHORT -> in.readShort();
                    case BYTE -> in.readByte();
                    case BOOLEAN -> in.readBoolean();
                    case DOUBLE -> in.readDouble();
                    case FLOAT -> in.readFloat();
                    case CHAR -> in.readChar();
                    case STRING -> readString(in);
                    // An unknown tag cannot be skipped, since its value's width is unknown, so
                    // decoding stops here.
                    default -> throw new IOException("Unknown value type tag " + tag + " for field " + name);
                };
                // If a name appears twice on the wire, the later value replaces the earlier one.
                fields.put(name, value);
            }
            return new ReconfigureMessage(fields);
        }
    };
}
