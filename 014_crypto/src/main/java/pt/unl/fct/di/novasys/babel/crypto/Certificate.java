/*
 * Wraps an X.509 certificate together with the Peer it identifies, built by checking that the
 * address in the certificate subject matches the network host it came from. The serializer writes
 * the host and then the certificate's encoded bytes, and reading does the reverse by handing the
 * rest of the buffer to CryptoFunctions.IO.readCertificate, which rebuilds the object through the
 * same constructor and address check. checkSignature lets callers confirm the certificate was
 * issued by a given CA key.
 */
package pt.unl.fct.di.novasys.babel.crypto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class Certificate {

    private static final Logger logger = LogManager.getLogger(Certificate.class);

    public static final ISerializer<Certificate> serializer = new ISerializer<>() {
        @Override
        public void serialize(final Certificate certificate, final ByteBuf out) {
            try {
                Host.serializer.serialize(certificate.peer, out);
                // No length prefix is written, so the reader depends on the certificate parser
                // recognising where the encoded certificate ends.
                out.writeBytes(certificate.x509Certificate.getEncoded());
            } catch (CertificateEncodingException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Certificate deserialize(final ByteBuf in) throws IOException {
            try {
                final var host = Host.serializer.deserialize(in);
                return CryptoFunctions.IO.readCertificate(new ByteBufInputStream(in), host);
            } catch (final CertificateException e) {
                logger.warn("Failed to deserialize certificate", e);
                throw new IOException(e);
            }
        }
    };

    private final Peer peer;
    private final X509Certificate x509Certificate;

    public Certificate(final X509Certificate x509Certificate, final Host host)
            throws UnknownHostException {
        this.x509Certificate = x509Certificate;
        peer = extractPeer(x509Certificate, host);
    }

    public static Peer extractPeer(final X509Certificate cert, final Host host)
            throws UnknownHostException {
        for (final String part : cert.getSubjectX500Principal().getName().split(",")) {
            if (part.startsWith("L=")) {
                final var addressString = part.substring(2);
                final var ipAddress = InetAddress.getByName(addressString);
                if (!ipAddress.equals(host.getAddress()))
                    throw new IllegalArgumentException(
                            "Certificate address does not match the peer's address.");

                return new Peer(host, cert.getPublicKey());
            }
        }
        // If we get here, the certificate subject has no L= entry
        // holding the address
        throw new IllegalArgumentException(
                "Certificate does not contain a CN field with the peer's address.");
    }

    public Peer getPeer() {
        return peer;
    }

    public boolean checkSignature(final PublicKey caPublicKey)
            throws CertificateException, NoSuchAlgorithmException, SignatureException,
            InvalidKeyException, NoSuchProviderException {
        // verify throws on a mismatched signature, so this method only ever returns true, and
        // callers must treat the exceptions as the failure result.
        x509Certificate.verify(caPublicKey);
        return true;
    }
}
