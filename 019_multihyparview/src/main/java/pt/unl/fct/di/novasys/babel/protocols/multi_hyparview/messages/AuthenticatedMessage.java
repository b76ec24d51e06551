/*
 * Base for the signed overlay messages, holding the sender's certificate, plus the body codecs
 * their serializers share. verify first checks the certificate against the CA key, then the
 * message signature against the public key inside that certificate. The static helpers write
 * length-prefixed strings, certificates and sorted sets. Every read of a length or count goes
 * through readLength, which checks it before any bytes are consumed.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;

/**
 * A signed message that carries the sender's certificate. It is authentic when the certificate is
 * signed by the CA and the message by the certificate's key.
 */
public abstract class AuthenticatedMessage extends SignedProtoMessage {

    /**
     * May be null (JoinMessage passes null); writeCertificate encodes that case and verify refuses
     * it.
     */
    protected final Certificate certificate;

    protected AuthenticatedMessage(short id, Certificate certificate) {
        super(id);
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean verify(PublicKey caKey) throws CertificateException, NoSuchAlgorithmException, SignatureException,
            InvalidKeyException, NoSuchProviderException, InvalidFormatException, NoSignaturePresentException {
        // With no certificate there is no key to check the signature against, so this throws
        // instead of returning false.
        if (certificate == null)
            throw new NoSignaturePresentException(getClass().getSimpleName() + " carries no certificate");
        // Short-circuit order matters: the message signature is checked only after the certificate
        // has passed, so the key used is one the CA signed.
        return certificate.checkSignature(caKey) && checkSignature(certificate.getPeer().getPublicKey());
    }

    /* Body helpers shared by the serializers; collections are written sorted, so equal content
     * gives equal bytes. */

    static void writeCertificate(Certificate certificate, ByteBuf out) throws IOException {
        if (certificate == null) {
            // A zero length marks "no certificate"; readCertificate turns it back into null.
            out.writeInt(0);
            return;
        }
        // The certificate is encoded into a scratch buffer first so its byte length can be written
        // ahead of it.
        ByteBuf tmp = Unpooled.buffer();
        Certificate.serializer.serialize(certificate, tmp);
        out.writeInt(tmp.readableBytes());
        out.writeBytes(tmp);
    }

    static Certificate readCertificate(ByteBuf in) throws IOException {
        int len = readLength(in);
        if (len == 0)
            return null;
        // readSlice hands the decoder exactly len bytes and moves the reader index past them, so
        // the next field starts at the right place.
        return Certificate.serializer.deserialize(in.readSlice(len));
    }

    static void writeString(String s, ByteBuf out) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.writeBytes(b);
    }

    static String readString(ByteBuf in) throws IOException {
        int len = readLength(in);
        // The prefix counts UTF-8 bytes, not characters, matching writeString.
        return in.readCharSequence(len, StandardCharsets.UTF_8).toString();
    }

    static void writeStrings(Set<String> strings, ByteBuf out) {
        // Sorting through a TreeSet makes equal sets encode to equal bytes whatever the caller's
        // iteration order.
        Set<String> sorted = new TreeSet<>(strings);
        out.writeInt(sorted.size());
        for (String s : sorted)
            writeString(s, out);
    }

    static Set<String> readStrings(ByteBuf in) throws IOException {
        // The element count goes through the same check as a byte length, so a count above the
        // remaining bytes is refused before the loop runs.
        int n = readLength(in);
        // Read back into a HashSet: the sorted order only matters for the bytes on the wire.
        Set<String> result = new HashSet<>();
        for (int i = 0; i < n; i++)
            result.add(readString(in));
        return result;
    }

    static void writePeers(Set<PeerWithTopics> peers, ByteBuf out) throws IOException {
        // Same sorting as writeStrings; the TreeSet needs PeerWithTopics to be Comparable, or it
        // throws ClassCastException.
        Set<PeerWithTopics> sorted = new TreeSet<>(peers);
        out.writeInt(sorted.size());
        for (PeerWithTopics p : sorted)
            PeerWithTopics.serializer.serialize(p, out);
    }

    static Set<PeerWithTopics> readPeers(ByteBuf in) throws IOException {
        int n = readLength(in);
        Set<PeerWithTopics> result = new HashSet<>();
        for (int i = 0; i < n; i++)
            result.add(PeerWithTopics.serializer.deserialize(in));
        return result;
    }

    /**
     * Refuses negative lengths and lengths beyond what is readable, e.g. a prefix of 100 with 40
     * bytes left raises IOException.
     */
    static int readLength(ByteBuf in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > in.readableBytes())
            throw new IOException("Bad length " + len);
        return len;
    }
}
