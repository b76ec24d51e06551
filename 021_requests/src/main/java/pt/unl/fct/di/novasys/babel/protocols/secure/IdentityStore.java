package pt.unl.fct.di.novasys.babel.protocols.secure;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the node key store that the secure protocols sign with, which the project does not
 * hold: an in-process store of EC key pairs. An identity is the X.509 encoding of a public key, so
 * any receiver can check a signature from the identity alone; only the process that created the
 * identity holds its private key and can sign as it.
 */
public final class IdentityStore {

    public static final String KEY_ALGORITHM = "EC";
    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private static final Map<ByteBuffer, PrivateKey> privateKeys = new ConcurrentHashMap<>();

    private IdentityStore() {
    }

    /**
     * Creates a key pair, keeps its private key and returns the new identity.
     */
    public static byte[] newIdentity() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        try {
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } catch (InvalidAlgorithmParameterException e) {
            throw new NoSuchAlgorithmException(e);
        }
        KeyPair pair = generator.generateKeyPair();
        byte[] identity = pair.getPublic().getEncoded();
        privateKeys.put(ByteBuffer.wrap(identity.clone()), pair.getPrivate());
        return identity;
    }

    /**
     * @throws UnrecoverableEntryException if this process holds no private key for the identity.
     */
    public static PrivateKey privateKey(byte[] identity) throws UnrecoverableEntryException {
        PrivateKey key = privateKeys.get(ByteBuffer.wrap(identity));
        if (key == null)
            throw new UnrecoverableEntryException("No private key held for this identity");
        return key;
    }

    /**
     * @throws InvalidKeyException if the identity is not an encoded public key.
     */
    public static PublicKey publicKey(byte[] identity) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(identity));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
    }
}
