/*
 * Checks that a signed message verifies only while its ID, content and signer identity all match
 * what was signed. It uses a Note subclass whose signed bytes are the ID followed by the text.
 */
package pt.unl.fct.di.novasys.babel.protocols.secure.dissemination.messages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.protocols.secure.IdentityStore;

class SignedIdentifiableProtoMessageTest {

    static class Note extends SignedIdentifiableProtoMessage {
        final String text;

        Note(byte[] signer, String text) {
            super((short) 13100, signer);
            this.text = text;
        }

        Note(UUID mid, byte[] signer, byte[] signature, String text) {
            super((short) 13100, mid, signer, signature);
            this.text = text;
        }

        @Override
        public byte[] getToBeSignedBytes() {
            // Including mid here is what makes a signature fail under a different message ID.
            return (mid + text).getBytes(StandardCharsets.UTF_8);
        }
    }

    @Test
    void signatureVerifiesOnlyForTheSignedContentAndSigner() throws Exception {
        byte[] alice = IdentityStore.newIdentity();
        byte[] bob = IdentityStore.newIdentity();

        Note note = new Note(alice, "hello");
        // There is no signature yet, so verify returns false without using a key.
        assertFalse(note.verify());
        note.signAs(alice);
        assertTrue(note.verify());

        // What a receiver rebuilds from the wire: same id and signature, maybe altered content.
        assertTrue(new Note(note.getMID(), alice, note.getSignature(), "hello").verify());
        assertFalse(new Note(note.getMID(), alice, note.getSignature(), "hellO").verify());
        assertFalse(new Note(UUID.randomUUID(), alice, note.getSignature(), "hello").verify());
        // The bytes are the same, but bob's public key cannot check a signature made with alice's
        // private key.
        assertFalse(new Note(note.getMID(), bob, note.getSignature(), "hello").verify());
    }
}
