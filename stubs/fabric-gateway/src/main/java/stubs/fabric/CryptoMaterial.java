// Stand-in for a Fabric network's crypto material (cryptogen / a Fabric CA): makes, at run time, the
// peer's TLS certificate and key and one client identity (certificate and key) of the given MSP.
package stubs.fabric;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Layout under the crypto directory (paths relative to it, as the adapter's CRYPTO_PATH settings take them):
 * peer/tls/server.crt and peer/tls/server.key (self-signed, for localhost and 127.0.0.1; the client trusts
 * server.crt), user/signcerts/cert.pem and user/keystore/priv_sk (the client's identity, EC P-256).
 */
public final class CryptoMaterial {
    public static final String TLS_CERT = "peer/tls/server.crt";
    public static final String TLS_KEY = "peer/tls/server.key";
    public static final String USER_CERT = "user/signcerts/cert.pem";
    public static final String USER_KEY_DIR = "user/keystore";

    private CryptoMaterial() {
    }

    /** Writes the files that are missing; existing material is kept. */
    public static void ensure(Path dir, String mspId) throws IOException, GeneralSecurityException {
        if (!Files.exists(dir.resolve(TLS_CERT)) || !Files.exists(dir.resolve(TLS_KEY)))
            write(dir.resolve(TLS_CERT), dir.resolve(TLS_KEY), "CN=localhost", true);
        if (!Files.exists(dir.resolve(USER_CERT)) || !Files.exists(dir.resolve(USER_KEY_DIR).resolve("priv_sk")))
            write(dir.resolve(USER_CERT), dir.resolve(USER_KEY_DIR).resolve("priv_sk"), "CN=User1,OU=client,O=" + mspId, false);
    }

    private static void write(Path certFile, Path keyFile, String subject, boolean tls) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 365L * 24 * 3600 * 1000), name, keys.getPublic());
        try {
            if (tls)
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
            byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
            Files.createDirectories(certFile.getParent());
            Files.createDirectories(keyFile.getParent());
            Files.writeString(certFile, pem("CERTIFICATE", der), StandardCharsets.US_ASCII);
            Files.writeString(keyFile, pem("PRIVATE KEY", keys.getPrivate().getEncoded()), StandardCharsets.US_ASCII);
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
