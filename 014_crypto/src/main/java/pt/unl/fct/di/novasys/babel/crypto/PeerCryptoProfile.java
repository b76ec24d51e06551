/*
 * Assembles one node's signing identity from a Properties object: the asymmetric algorithm, the
 * private key, the node's own certificate checked against its host address, and an optional CA
 * key. It signs data with the configured signature algorithm. It also keeps, per channel number, a
 * Peer that pairs that channel's host with this node's public key.
 */
package pt.unl.fct.di.novasys.babel.crypto;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.generic.signed.InvalidSerializerException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.network.data.Host;

public class PeerCryptoProfile {

    private final Certificate certificate;
    private final PrivateKey privateKey;
    private final PublicKey caPublicKey;
    private final Algorithms.Asymmetric asymAlgorithm;
    private final Map<Integer, Peer> peerPerChannel = new HashMap<>();

    public PeerCryptoProfile(final Host host, final Properties properties) throws
            NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {

        // The defaults choose RSA with SHA256withRSA when these keys are absent. The algorithm
        // must be built first because its base algorithm names the key factory used for the
        // private key.
        final var asymAlgorithmStr = properties.getProperty("Crypto.AsymmetricAlgorithm", "RSA");
        final var signAlgorithmStr = properties.getProperty("Crypto.SignatureAlgorithm", "SHA256withRSA");

        final var algClass = Algorithms.Asymmetric.ALGORITHMS.get(asymAlgorithmStr);
        if (algClass == null) {
            throw new IllegalArgumentException("Unknown asymmetric algorithm: " + asymAlgorithmStr);
        }
        asymAlgorithm = algClass.getConstructor(String.class).newInstance(signAlgorithmStr);

        // Crypto.PrivateKey and Crypto.Certificate have no default, so a missing entry makes
        // Path.of receive null and fail with NullPointerException.
        privateKey = CryptoFunctions.IO.loadPrivateKey(
                Path.of(properties.getProperty("Crypto.PrivateKey")),
                asymAlgorithm.getBaseAlgorithm()
        );

        certificate = CryptoFunctions.IO.loadCertificate(
                Path.of(properties.getProperty("Crypto.Certificate")),
                host
        );

        if (properties.containsKey("Crypto.CACertificate")) {
            caPublicKey = CryptoFunctions.IO.loadPublicKey(
                    Path.of(properties.getProperty("Crypto.CACertificate"))
            );
        } else {
            // Without Crypto.CACertificate the CA key stays null, and callers of getCaPublicKey
            // must handle that.
            caPublicKey = null;
        }

    }

    public void registerChannelPeer(int channel, Host host) {
        // Replaces any earlier entry for the same channel; getPeer(channel) returns null until
        // this has been called for that channel.
        peerPerChannel.put(channel, new Peer(host, certificate.getPeer().getPublicKey()));
    }

    public Peer getPeer(int channel) {
        return this.peerPerChannel.get(channel);
    }

    // Trivial getters

    public Certificate getCertificate() {
        return certificate;
    }

    public PublicKey getPublicKey() {
        return certificate.getPeer().getPublicKey();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getCaPublicKey() {
        return caPublicKey;
    }

    public Peer getPeer() {
        return certificate.getPeer();
    }

    public byte[] sign(final byte[]... data) {
        // Uses the signature algorithm from configuration, unlike CryptoFunctions.sign(key, data),
        // which always uses SHA256withRSA.
        return CryptoFunctions.sign(privateKey, asymAlgorithm.getSignatureAlgorithm(), data);
    }

    public void signMessage(final SignedProtoMessage msg) {
        try {
            msg.signMessage(privateKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException |
                 InvalidSerializerException e) {
            throw new RuntimeException(e);
        }
    }
}
