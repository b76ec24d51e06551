/*
 * Holds the algorithm names used for hashing and signing: a SHA-256 digest name and asymmetric
 * algorithm descriptors that pair a key algorithm with a signature algorithm, with a registry that
 * lets configuration pick a descriptor class by name.
 */
package pt.unl.fct.di.novasys.babel.crypto;

import com.datastax.oss.driver.shaded.guava.common.collect.ImmutableMap;

import java.util.Map;

public class Algorithms {

    public static class Hash {
        public static final String SHA256 = "SHA-256";
    }

    public static abstract class Asymmetric {

        /**
         * PeerCryptoProfile looks up the configured name here and then calls the class's (String)
         * constructor by reflection, so each registered class needs one; the map cannot be changed
         * at run time.
         */
        public static final Map<String, Class<? extends Asymmetric>> ALGORITHMS = ImmutableMap.of(
                "RSA", RSA.class
        );

        private final String baseAlgorithm;
        private final String signatureAlgorithm;

        public Asymmetric(String baseAlgorithm, String signatureAlgorithm) {
            this.baseAlgorithm = baseAlgorithm;
            this.signatureAlgorithm = signatureAlgorithm;
        }

        public String getBaseAlgorithm() {
            return this.baseAlgorithm;
        }

        public String getSignatureAlgorithm() {
            return this.signatureAlgorithm;
        }

        public static class RSA extends Asymmetric {

            public static final String BASE_ALGORITHM = "RSA";
            public static final String SHA256_SIGNATURE = "SHA256withRSA";

            public RSA() {
                super(BASE_ALGORITHM, SHA256_SIGNATURE);
            }

            public RSA(String signatureAlgorithm) {
                super(BASE_ALGORITHM, signatureAlgorithm);
            }
        }
    }
}
