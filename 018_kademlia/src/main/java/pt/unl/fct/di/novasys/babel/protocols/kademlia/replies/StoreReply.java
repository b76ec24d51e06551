package pt.unl.fct.di.novasys.babel.protocols.kademlia.replies;

import java.math.BigInteger;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;

/**
 * Tells the requester that the data was sent to the peers closest to key. No acknowledgement from
 * those peers is implied.
 */
public class StoreReply extends ProtoReply {

    public static final short REPLY_CODE = 0x1342;

    private final BigInteger key;
    private final byte[] data;

    public StoreReply(BigInteger key, byte[] data) {
        super(REPLY_CODE);
        this.key = key;
        this.data = data;
    }

    public BigInteger getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }
}
