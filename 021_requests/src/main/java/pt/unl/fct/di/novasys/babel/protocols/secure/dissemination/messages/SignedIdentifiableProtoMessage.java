package pt.unl.fct.di.novasys.babel.protocols.secure.dissemination.messages;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.protocols.dissemination.messages.IdentifiableProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.secure.IdentityStore;

/**
 * An identifiable message signed by its origin. The signed content is whatever
 * {@link #getToBeSignedBytes()} returns; the signer's identity is its encoded public key, so
 * {@link #verify()} needs nothing else.
 */
public abstract class SignedIdentifiableProtoMessage extends IdentifiableProtoMessage {

    private final byte[] signerIdentity;
    private byte[] signature;

    /**
     * A new message with a fresh random ID, not yet signed.
     */
    public SignedIdentifiableProtoMessage(short code, byte[] signerIdentity) {
        super(code);
        this.signerIdentity = signerIdentity;
    }

    /**
     * A message received or copied, with its ID and signature as given.
     */
    public SignedIdentifiableProtoMessage(short code, UUID mid, byte[] signerIdentity, byte[] signature) {
        super(code, mid);
        this.signerIdentity = signerIdentity;
        this.signature = signature;
    }

    public byte[] getSignerIdentity() {
        return signerIdentity;
    }

    /**
     * Null until the message is signed.
     */
    public byte[] getSignature() {
        return signature;
    }

    public abstract byte[] getToBeSignedBytes();

    /**
     * Signs the message with the private key this process holds for the identity.
     */
    public void signAs(byte[] identity)
            throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnrecoverableEntryException {
        Signature signer = Signature.getInstance(IdentityStore.SIGNATURE_ALGORITHM);
        signer.initSign(IdentityStore.privateKey(identity));
        signer.update(getToBeSignedBytes());
        this.signature = signer.sign();
    }

    /**
     * @return whether the message carries a signature by its signer identity over its content.
     */
    public boolean verify() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
        if (signature == null)
            return false;
        Signature verifier = Signature.getInstance(IdentityStore.SIGNATURE_ALGORITHM);
        verifier.initVerify(IdentityStore.publicKey(signerIdentity));
        verifier.update(getToBeSignedBytes());
        return verifier.verify(signature);
    }
}
