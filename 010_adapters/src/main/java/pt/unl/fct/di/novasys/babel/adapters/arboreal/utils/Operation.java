/*
 * Models an Arboreal operation on one key space and collection, with a read subclass and a write
 * subclass that adds a value and a persistence count. The subclass constructors fix the type byte,
 * and the serializer writes it first so deserialize can choose the subclass. Both strings always
 * follow the type and use Utils.encodeUTF8 and Utils.decodeUTF8. Only writes append a
 * length-prefixed value and a short persistence.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * An operation on one collection of an Arboreal key space: a read (type 1) or a write (type 2).
 */
public abstract class Operation {
    /**
     * Wire codes for the type byte; any other value fails deserialization.
     */
    public static final byte READ = 1;
    public static final byte WRITE = 2;

    /**
     * Fixed by the subclass constructor: READ for ReadOperation and WRITE for WriteOperation.
     */
    private final byte type;
    private final String keySpace;
    private final String collection;

    protected Operation(byte type, String keySpace, String collection) {
        this.type = type;
        this.keySpace = keySpace;
        this.collection = collection;
    }

    public byte getType() {
        return type;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getCollection() {
        return collection;
    }

    public static class ReadOperation extends Operation {
        public ReadOperation(String keySpace, String collection) {
            super(READ, keySpace, collection);
        }

        @Override
        public String toString() {
            return "Read{" + getKeySpace() + "/" + getCollection() + "}";
        }
    }

    /**
     * Persistence is how many acknowledged persistent copies the writer waits for (0: none).
     */
    public static class WriteOperation extends Operation {
        /**
         * Must be non-null: both serialize and toString read value.length.
         */
        private final byte[] value;
        private final short persistence;

        public WriteOperation(String keySpace, String collection, byte[] value, short persistence) {
            super(WRITE, keySpace, collection);
            this.value = value;
            this.persistence = persistence;
        }

        public byte[] getValue() {
            return value;
        }

        public short getPersistence() {
            return persistence;
        }

        @Override
        public String toString() {
            return "Write{" + getKeySpace() + "/" + getCollection() + ", " + value.length + " bytes, persistence=" + persistence + "}";
        }
    }

    /**
     * [byte type][key space][collection], then for writes [int length][value][short persistence].
     */
    public static ISerializer<Operation> serializer = new ISerializer<Operation>() {
        @Override
        public void serialize(Operation op, ByteBuf out) throws IOException {
            out.writeByte(op.type);
            Utils.encodeUTF8(op.keySpace, out);
            Utils.encodeUTF8(op.collection, out);
            // The write fields are chosen by instanceof, not by the type field; the two agree
            // because each constructor fixes the type.
            if (op instanceof WriteOperation w) {
                out.writeInt(w.value.length);
                out.writeBytes(w.value);
                out.writeShort(w.persistence);
            }
        }

        @Override
        public Operation deserialize(ByteBuf in) throws IOException {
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
            // Persistence is read last, after the value. A 4-byte write therefore takes 4 (length)
            // + 4 (value) + 2 = 10 bytes after the strings.
            return new WriteOperation(keySpace, collection, value, in.readShort());
        }
    };
}
