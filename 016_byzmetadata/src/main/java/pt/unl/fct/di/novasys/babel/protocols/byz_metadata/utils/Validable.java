/*
 * Contract for objects that check themselves. Operation implements it by verifying its signature
 * and id, returning false on a mismatch.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;

public interface Validable {
    boolean validate() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidFormatException, NoSignaturePresentException;
}
