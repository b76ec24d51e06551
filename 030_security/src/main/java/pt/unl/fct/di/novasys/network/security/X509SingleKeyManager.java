package pt.unl.fct.di.novasys.network.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Optional;

/**
 * A key manager restricted to a single certificate/key pair, delegating to a wrapped manager.
 * As such, only a given identity is supported - the key manager must be created with an X509 certificate
 * and private key pair that matches that identity. I.e.:
 * <ol>
 *   <li>The alias you give to getAliasId and get from getIdAlias must be the same as myAlias</li>
 *   <li>The id you give to getIdAlias and get from getAliasId must be the same as myId</li>
 *   <li>The identity you can prove by calling getCertificateChain or getPrivateKey must be the same as myId</li>
 *   <li>The alias you give to singleKeyManager, or that some function in a provided SSLContext gives you must be myAlias</li>
 *   <li>The id you give to singleKeyManager must be myId</li>
 * </ol>
 */
class X509SingleKeyManager extends X509IKeyManager {

    final X509IKeyManager man;
    final String myAlias;
    final byte[] myId;
    final boolean cache;

    /**
     * Both caches serve the alias and the id lookups, so a value fetched through one is returned
     * by the other. They stay empty unless cache is set.
     */
    Optional<PrivateKey> cachedKey;
    Optional<X509Certificate[]> cachedCert;

    X509SingleKeyManager(X509IKeyManager wrappedManager, String alias, byte[] id, boolean cacheKey) {
        man = wrappedManager;
        myAlias = alias;
        myId = id;
        cache = cacheKey;

        cachedKey = Optional.empty();
        cachedCert = Optional.empty();
    }

    /**
     * Key type and issuers are ignored: the single alias is offered whatever the peer asks for.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { myAlias };
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return myAlias;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { myAlias };
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return myAlias;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (!myAlias.equals(alias)) {
            throw new UnsupportedOperationException("Can't get a certificate chain for a different alias");
        } else {
            // Once cached, this is returned without asking the wrapped manager again. With caching
            // off, every call goes to the wrapped manager.
            X509Certificate[] cert = cachedCert.orElseGet(() -> man.getCertificateChain(alias));
            // Optional.of throws NullPointerException if the wrapped manager returned null while
            // caching is on.
            if (cache && cachedCert.isEmpty()) {
                cachedCert = Optional.of(cert);
            }
            return cert;
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(byte[] id) {
        // Ids are compared by content, so an equal copy of myId is accepted.
        if (!Arrays.equals(myId, id)) {
            throw new UnsupportedOperationException("Can't get a certificate chain for a different id");
        } else {
            X509Certificate[] cert = cachedCert.orElseGet(() -> man.getCertificateChain(id));
            if (cache && cachedCert.isEmpty()) {
                cachedCert = Optional.of(cert);
            }
            return cert;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (!myAlias.equals(alias)) {
            throw new UnsupportedOperationException("Can't get a private key for a different alias");
        } else {
            // The key cache is shared with the id overload, so the first successful fetch from
            // either fixes the key for both.
            PrivateKey key = cachedKey.orElseGet(() -> man.getPrivateKey(alias));
            if (cache && cachedKey.isEmpty()) {
                cachedKey = Optional.of(key);
            }
            return key;
        }
    }

    @Override
    public PrivateKey getPrivateKey(byte[] id) {
        if (!Arrays.equals(myId, id)) {
            throw new UnsupportedOperationException("Can't get a private key for a different id");
        } else {
            PrivateKey key = cachedKey.orElseGet(() -> man.getPrivateKey(id));
            if (cache && cachedKey.isEmpty()) {
                cachedKey = Optional.of(key);
            }
            return key;
        }
    }

    @Override
    public String getIdAlias(byte[] id) {
        if (!Arrays.equals(myId, id)) {
            throw new UnsupportedOperationException("Can't get an alias for a different id");
        } else {
            return myAlias;
        }
    }

    @Override
    public byte[] getAliasId(String alias) {
        if (!myAlias.equals(alias)) {
            throw new UnsupportedOperationException("Can't get an alias for a different alias");
        } else {
            // Returns the stored array itself, so changes made by the caller show up in this
            // manager.
            return myId;
        }
    }

    @Override
    public X509IKeyManager singleKeyManager(String alias) {
        if (!alias.equals(myAlias)) {
            throw new UnsupportedOperationException("Can't make a single key manager for a different alias");
        } else {
            // This manager already holds only this identity, so it restricts itself.
            return this;
        }
    }

    @Override
    public X509IKeyManager singleKeyManager(byte[] id) {
        if (!Arrays.equals(myId, id)) {
            throw new UnsupportedOperationException("Can't make a single key manager for a different id");
        } else {
            return this;
        }
    }
}
