/*
 * Babel reply giving the outcome of a value lookup: the key searched and an Optional byte array.
 * An empty Optional, not null, stands for no value returned.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.replies;

import java.math.BigInteger;
import java.util.Optional;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;

public class FindValueReply extends ProtoReply {

    public static final short REPLY_CODE = 0x1343;

    private final BigInteger key;
    private final Optional<byte[]> data;

    public FindValueReply(BigInteger key, Optional<byte[]> data) {
        super(REPLY_CODE);
        this.key = key;
        this.data = data;
    }

    public BigInteger getKey() {
        return key;
    }

    public Optional<byte[]> getData() {
        return data;
    }
}
