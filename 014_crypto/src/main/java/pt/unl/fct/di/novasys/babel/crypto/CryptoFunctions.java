/*
 * Provides static helpers for loading keys and certificates from files, encoding public keys on
 * the wire, and hashing, signing and verifying data given as several byte arrays. Every
 * multi-array entry point first joins its arrays with concatenate, so the digest or signature
 * covers the parts in the order passed. The overloads without an algorithm name fall back to
 * SHA-256 for hashing and SHA256withRSA for signatures. Checked errors from a missing algorithm or
 * an unreadable file are rethrown as RuntimeException, while verification keeps
 * InvalidKeyException and SignatureException checked.
 */
package pt.unl.fct.di.novasys.babel.crypto;

import io.netty.buffer.ByteBuf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class CryptoFunctions {

    private static final String CERT_ALGORITHM = "X.509";

    public static class IO {

        /**
         * Wraps certificate parse failures and IO errors, including UnknownHostException from the
         * address check, in RuntimeException; the IllegalArgumentException from an address
         * mismatch passes through unchanged.
         */
        public static Certificate loadCertificate(final Path path, final Host host) {
            try (final var fis = new FileInputStream(path.toFile())) {
                return readCertificate(fis, host);
            } catch (final CertificateException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Expects the file to hold the raw PKCS#8 DER bytes of the key, read whole, and decodes
         * them with the KeyFactory for the given algorithm, for example RSA.
         */
        public static PrivateKey loadPrivateKey(final Path path, final String algorithm) {
            try {
                final var fis = new FileInputStream(path.toFile());
                final var keyBytes = fis.readAllBytes();
                fis.close();
                return KeyFactory.getInstance(algorithm)
                        .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            } catch (final NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
                throw new RuntimeException(e);
            }
        }

        private static X509Certificate readX509Certificate(final InputStream in)
                throws CertificateException {
            final var cf = CertificateFactory.getInstance(CERT_ALGORITHM);
            return (X509Certificate) cf.generateCertificate(in);
        }

        public static Certificate readCertificate(final InputStream in, final Host host)
                throws CertificateException, UnknownHostException {
            return new Certificate(readX509Certificate(in), host);
        }

        /**
         * Reads a certificate file and keeps only its public key, so the certificate's own subject
         * and validity are not examined here.
         */
        public static PublicKey loadPublicKey(final Path path) {
            try (final var fis = new FileInputStream(path.toFile())) {
                final var cert = readX509Certificate(fis);
                return cert.getPublicKey();
            } catch (final CertificateException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Frames a key as a 4-byte length followed by its X.509 encoding; a 2048-bit RSA key,
         * encoded in 294 bytes, takes 298 bytes on the wire.
         */
        public static ISerializer<PublicKey> publicKeySerializer = new ISerializer<>() {

            @Override
            public void serialize(final PublicKey publicKey, final ByteBuf out) {
                final var keyBytes = publicKey.getEncoded();
                out.writeInt(keyBytes.length);
                out.writeBytes(keyBytes);
            }

            @Override
            public PublicKey deserialize(final ByteBuf in) throws IOException {
                final var length = in.readInt();
                // Rejects a negative length, or one longer than the bytes left, before allocating,
                // so a corrupt prefix cannot cause a huge array or a partial read.
                if (length < 0 || length > in.readableBytes()) {
                    throw new IOException("Invalid public key length: " + length);
                }
                final var keyBytes = new byte[length];
                in.readBytes(keyBytes);
                try {
                    // Keys are always decoded as RSA, regardless of the algorithm chosen in a
                    // profile's configuration.
                    return KeyFactory.getInstance(Algorithms.Asymmetric.RSA.BASE_ALGORITHM)
                            .generatePublic(new X509EncodedKeySpec(keyBytes));
                } catch (final NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                } catch (final InvalidKeySpecException e) {
                    throw new IOException();
                }
            }
        };
    }

    /**
     * Joins the arrays in argument order, so {1,2} and {3} give {1,2,3}, and with no arrays the
     * result is empty. Only the joined bytes matter, so how the data is split into arguments does
     * not change a hash or signature.
     */
    private static byte[] concatenate(final byte[]... arrays) {
        var length = 0;
        for (final byte[] array : arrays) {
            length += array.length;
        }
        final var result = new byte[length];
        var offset = 0;
        for (final byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] hash(final String algorithm, final byte[]... data) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return digest.digest(concatenate(data));
    }

    public static byte[] hash(final byte[]... data) {
        return hash(Algorithms.Hash.SHA256, data);
    }

    public static boolean checkSignature(final PublicKey publicKey, final byte[] signature,
                                         final String signatureAlgorithm, final byte[]... data)
            throws InvalidKeyException, SignatureException {
        try {
            final var sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(publicKey);
            sig.update(concatenate(data));
            // Returns false for a well-formed signature that does not match; a malformed one may
            // instead raise SignatureException.
            return sig.verify(signature);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean checkSignature(final PublicKey publicKey, final byte[] signature,
                                         final byte[]... data) throws InvalidKeyException, SignatureException {
        return checkSignature(publicKey, signature,
                Algorithms.Asymmetric.RSA.SHA256_SIGNATURE, data);
    }

    public static byte[] sign(final PrivateKey key, final String signatureAlgorithm,
                              final byte[]... data) {
        try {
            final var sig = Signature.getInstance(signatureAlgorithm);
            sig.initSign(key);
            sig.update(concatenate(data));
            return sig.sign();
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new RuntimeException(e);
        }

    }

    public static byte[] sign(final PrivateKey key, final byte[]... data) {
        return sign(key, Algorithms.Asymmetric.RSA.SHA256_SIGNATURE, data);
    }
}
