/*
 * Variant of Validable for objects whose signer must belong to a set of accepted keys. Ticket
 * implements it by rejecting any issuer outside the passed set before checking the signature.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;

public interface ValidableTrusted {
    boolean validate(Set<PublicKey> trusted) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidFormatException, NoSignaturePresentException;
}
