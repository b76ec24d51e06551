// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.network.security;

import javax.net.ssl.X509ExtendedKeyManager;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Key manager whose entries can also be looked up by an identity (byte[] id) instead of an alias. */
public abstract class X509IKeyManager extends X509ExtendedKeyManager {

    public abstract X509Certificate[] getCertificateChain(byte[] id);

    public abstract PrivateKey getPrivateKey(byte[] id);

    public abstract String getIdAlias(byte[] id);

    public abstract byte[] getAliasId(String alias);

    public abstract X509IKeyManager singleKeyManager(String alias);

    public abstract X509IKeyManager singleKeyManager(byte[] id);
}
