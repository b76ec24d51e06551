/*
 * Extends Host with the public key of the node behind the address, and serializes as the host
 * followed by the length-prefixed key, so both sides must read in that order.
 */
package pt.unl.fct.di.novasys.babel.crypto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.security.PublicKey;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class Peer extends Host {

    public final static ISerializer<Peer> serializer = new ISerializer<>() {
        @Override
        public void serialize(final Peer peer, final ByteBuf byteBuf) throws IOException {
            Host.serializer.serialize(peer, byteBuf);
            CryptoFunctions.IO.publicKeySerializer.serialize(peer.publicKey, byteBuf);
        }

        @Override
        public Peer deserialize(final ByteBuf byteBuf) throws IOException {
            final var h = Host.serializer.deserialize(byteBuf);
            final var key = CryptoFunctions.IO.publicKeySerializer.deserialize(byteBuf);
            return new Peer(h, key);
        }
    };

    private final PublicKey publicKey;

    public Peer(final Host h, final PublicKey publicKey) {
        super(h.getAddress(), h.getPort());
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Uses the key's encoded bytes as the identifier, so two peers share an id exactly when their
     * encoded keys match.
     */
    public byte[] calculateId() {
        return publicKey.getEncoded();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is left entirely to Host.equals, so the public key plays no part.
        return super.equals(o);
    }
}
