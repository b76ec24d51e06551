/*
 * Models an Engage operation on one key space and collection, with a read subclass and a write
 * subclass that carries a value and the writer's Clock. Unlike the Arboreal Operation, no type is
 * stored: the serializer derives the byte from the subclass. The strings always follow that byte.
 * Writes then append a length-prefixed value and the clock through Clock.serializer, and
 * deserialize reads them back in the same order.
 */
package pt.unl.fct.di.novasys.babel.adapters.engage.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * An operation on one collection of an Engage key space: a read, or a write that carries the
 * writer's causal clock.
 */
public abstract class EngageOperation {
    /**
     * Used only on the wire, to tell the subclasses apart.
     */
    private static final byte READ = 1;
    private static final byte WRITE = 2;

    private final String keySpace;
    private final String collection;

    protected EngageOperation(String keySpace, String collection) {
        this.keySpace = keySpace;
        this.collection = collection;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getCollection() {
        return collection;
    }

    public static class ReadOperation extends EngageOperation {
        public ReadOperation(String keySpace, String collection) {
            super(keySpace, collection);
        }

        @Override
        public String toString() {
            return "Read{" + getKeySpace() + "/" + getCollection() + "}";
        }
    }

    public static class WriteOperation extends EngageOperation {
        private final byte[] value;
        /**
         * Must be non-null when serialized, since it is handed to Clock.serializer.
         */
        private final Clock clock;

        public WriteOperation(String keySpace, String collection, byte[] value, Clock clock) {
            super(keySpace, collection);
            this.value = value;
            this.clock = clock;
        }

        public byte[] getValue() {
            return value;
        }

        public Clock getClock() {
            return clock;
        }

        @Override
        public String toString() {
            return "Write{" + getKeySpace() + "/" + getCollection() + ", " + value.length + " bytes, clock=" + clock + "}";
        }
    }

    /**
     * [byte type][key space][collection], then for writes [int length][value][clock].
     */
    public static ISerializer<EngageOperation> serializer = new ISerializer<EngageOperation>() {
        @Override
        public void serialize(EngageOperation op, ByteBuf out) throws IOException {
            // Any subclass other than WriteOperation is encoded as READ.
            out.writeByte(op instanceof WriteOperation ? WRITE : READ);
            Utils.encodeUTF8(op.keySpace, out);
            Utils.encodeUTF8(op.collection, out);
            if (op instanceof WriteOperation w) {
                out.writeInt(w.value.length);
                out.writeBytes(w.value);
                Clock.serializer.serialize(w.clock, out);
            }
        }

        @Override
        public EngageOperation deserialize(ByteBuf in) throws IOException {
            byte type = in.readByte();
            String keySpace = Utils.decodeUTF8(in);
            String collection = Utils.decodeUTF8(in);
            // The type is checked only after both strings are read, so an unknown type fails after
            // consuming them.
            if (type == READ)
                return new ReadOperation(keySpace, collection);
            if (type != WRITE)
                throw new IOException("Unknown operation type " + type);
            int length = in.readInt();
            // Checked before allocating, so a corrupt length cannot create a huge array or read
            // past the buffer.
            if (length < 0 || length > in.readableBytes())
                throw new IOException("Invalid value length: " + length);
            byte[] value = new byte[length];
            in.readBytes(value);
            // The clock is decoded last, after the value bytes, matching the order in serialize.
            return new WriteOperation(keySpace, collection, value, Clock.serializer.deserialize(in));
        }
    };
}
