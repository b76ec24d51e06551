/*
 * Gives each wrapped value a DataTypes tag, fixed by the subclass constructor, and maps tags back
 * to concrete classes. Reading from a buffer goes through deserializeDataType, which picks the
 * matching static serializer by tag. The subclasses here write only their payload, so the caller
 * must already know the tag. getClass serves the JSON side, letting a Gson deserializer turn the
 * dataType field into a class.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

/**
 * Common base class for all serializable data types (String, Int, etc.)
 */
public abstract class SerializableType implements Comparable<Object>, Serializable {

    /**
     * Set once in the constructor and read through getDataType; nothing else assigns it.
     */
    private DataTypes dataType;

    public SerializableType(DataTypes dataType) {
        this.dataType = dataType;
    }

    public DataTypes getDataType() {
        return this.dataType;
    }

    public abstract Object getValue();

    public abstract SerializableType copy();

    /**
     * Reads only the payload, because the tag is passed in rather than read. A tag not matched
     * below leaves the result null, and a null tag throws NullPointerException at the switch.
     */
    public static SerializableType deserializeDataType(DataTypes dataType, ByteBuf in) throws IOException {
        SerializableType value = null;
        switch (dataType) {
            case BOOLEAN:
                value = BooleanType.serializer.deserialize(in);
                break;
            case BYTE:
                value = ByteType.serializer.deserialize(in);
                break;
            case DOUBLE:
                value = DoubleType.serializer.deserialize(in);
                break;
            case FLOAT:
                value = FloatType.serializer.deserialize(in);
                break;
            case INTEGER:
                value = IntegerType.serializer.deserialize(in);
                break;
            case LONG:
                value = LongType.serializer.deserialize(in);
                break;
            case SHORT:
                value = ShortType.serializer.deserialize(in);
                break;
            case STRING:
                value = StringType.serializer.deserialize(in);
                break;
            case BYTEARRAY:
                value = ByteArrayType.serializer.deserialize(in);
                break;
            case REPLICA:
                value = ReplicaID.serializer.deserialize(in);
                break;
        }
        return value;
    }

    public static Class<? extends SerializableType> getClass(DataTypes dataType) {
        switch (dataType) {
            case BOOLEAN:
                return BooleanType.class;
            case BYTE:
                return ByteType.class;
            case DOUBLE:
                return DoubleType.class;
            case FLOAT:
                return FloatType.class;
            case INTEGER:
                return IntegerType.class;
            case LONG:
                return LongType.class;
            case SHORT:
                return ShortType.class;
            case STRING:
                return StringType.class;
            case BYTEARRAY:
                return ByteArrayType.class;
            case REPLICA:
                return ReplicaID.class;
            // Any unlisted tag falls back to the string class rather than failing.
            default:
                return StringType.class;
        }
    }
}
