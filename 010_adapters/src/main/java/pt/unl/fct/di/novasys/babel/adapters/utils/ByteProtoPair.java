package pt.unl.fct.di.novasys.babel.adapters.utils;

/**
 * The raw result of a Fabric transaction (null when it failed) and the protocol that asked for it.
 */
public class ByteProtoPair {
    private final byte[] result;
    private final short protoID;

    public ByteProtoPair(byte[] result, short protoID) {
        this.result = result;
        this.protoID = protoID;
    }

    public byte[] getResult() {
        return result;
    }

    public short getProtoID() {
        return protoID;
    }
}
