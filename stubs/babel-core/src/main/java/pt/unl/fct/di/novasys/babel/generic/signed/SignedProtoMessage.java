// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.generic.signed;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A message signed over the bytes its serializer's body writes. A sent message carries
 * [int bodyLen][body][int sigLen][sig]; a received one keeps the body bytes and the signature it came with.
 */
public abstract class SignedProtoMessage extends ProtoMessage {

    byte[] serializedBody;
    byte[] signature;

    public SignedProtoMessage(short id) {
        super(id);
    }

    public abstract SignedMessageSerializer<? extends SignedProtoMessage> getSerializer();

    public void signMessage(PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, InvalidSerializerException {
        byte[] body;
        try {
            body = bodyBytes();
        } catch (IOException | RuntimeException e) {
            throw new InvalidSerializerException("Cannot serialize the body of " + getClass().getSimpleName(), e);
        }
        Signature sig = Signature.getInstance(signatureAlgorithm(key));
        sig.initSign(key);
        sig.update(body);
        this.signature = sig.sign();
        this.serializedBody = body;
    }

    public boolean checkSignature(PublicKey key) throws InvalidFormatException, NoSignaturePresentException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (signature == null || signature.length == 0)
            throw new NoSignaturePresentException("Message " + getClass().getSimpleName() + " carries no signature");
        byte[] body = serializedBody;
        if (body == null) {
            try {
                body = bodyBytes();
            } catch (IOException | RuntimeException e) {
                throw new InvalidFormatException("Cannot serialize the body of " + getClass().getSimpleName(), e);
            }
        }
        Signature sig = Signature.getInstance(signatureAlgorithm(key));
        sig.initVerify(key);
        sig.update(body);
        try {
            return sig.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    /** The signature this message carries, or null. */
    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private byte[] bodyBytes() throws IOException {
        SignedMessageSerializer ser = getSerializer();
        if (ser == null)
            throw new IOException("No serializer");
        ByteBuf buf = Unpooled.buffer();
        ser.serializeBody(this, buf);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    static String signatureAlgorithm(Key key) throws NoSuchAlgorithmException {
        String alg = key.getAlgorithm();
        switch (alg) {
            case "RSA":
                return "SHA256withRSA";
            case "EC":
            case "ECDSA":
                return "SHA256withECDSA";
            case "DSA":
                return "SHA256withDSA";
            case "Ed25519":
            case "Ed448":
            case "EdDSA":
                return alg.equals("EdDSA") ? "Ed25519" : alg;
            default:
                throw new NoSuchAlgorithmException("No signature algorithm for key type " + alg);
        }
    }
}
