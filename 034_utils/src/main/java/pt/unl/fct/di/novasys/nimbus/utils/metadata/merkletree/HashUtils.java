/*
 * Static helpers for the Merkle tree: a SHA-1 digest of a byte array, and plain concatenation of
 * two hashes, which callers use as a parent node's hash.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree;

import com.datastax.oss.driver.shaded.guava.common.primitives.Bytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    private static final String DEFAULT_DIGEST = "SHA-1";
    private static MessageDigest crypt = generateDigest(DEFAULT_DIGEST);

    public static byte[] combineHashes(byte[] hash1, byte[] hash2) {
        // No hashing happens here; the result's length is the sum of both inputs, so two 20-byte
        // hashes give 40 bytes.
        return Bytes.concat(hash1, hash2);
    }

    private static MessageDigest generateDigest(String digest) {
        try {
            return MessageDigest.getInstance(DEFAULT_DIGEST);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] hash(byte[] val) {
        byte[] hash = crypt.digest(val);
        return hash;
    }
}
