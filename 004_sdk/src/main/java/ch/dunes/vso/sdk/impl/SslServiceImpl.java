/*
 * Implements ISslService by building SSL contexts, key stores and key managers for plugins. Each
 * SSLContext it creates trusts peers through a new JSSECACertsTrustManager, which getTrustManagers
 * also returns. Key material comes from the caller as key managers or a key store, from raw key
 * and certificate bytes in createKeystore, or from key stores read over JDBC from the server
 * datasource by getKeystore and getKeyManagers. Those two open a connection on each call and close
 * it in finally.
 */
package ch.dunes.vso.sdk.impl;

import ch.dunes.crypto.DefaultPasswordSource;
import ch.dunes.crypto.KeyManagerWrapper;
import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;
import ch.dunes.util.jdbc.DatasourceInformation;
import ch.dunes.vso.sdk.keystore.IKeystoreCache;
import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.o11n.security.JSSECACertsTrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Helpers to set up SSL contexts, key stores and key managers for plugins, trusting the server's CA certificates.
 * 
 */
public class SslServiceImpl implements ISslService {

    @Override
    public SSLContext newSslContext(String protocol) throws NoSuchAlgorithmException {
        // Unknown protocol names fail here with NoSuchAlgorithmException.
        SSLContext sslContext = SSLContext.getInstance(protocol);
        try {
            // Null key managers let the JSSE provider fall back to its default key managers.
            sslContext.init(null, new TrustManager[] { new JSSECACertsTrustManager() }, new SecureRandom());
        } catch (KeyManagementException e) {
            // The checked KeyManagementException is turned into an unchecked error, so callers
            // only see NoSuchAlgorithmException.
            throw new AssertionError(e); // The default params are fine!
        }

        return sslContext;
    }

    @Override
    public SSLContext newSslContext(String protocol, KeyManager[] keyManagers) throws NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, KeyStoreException, IOException {

        SSLContext sslContext = SSLContext.getInstance(protocol);
        try {
            sslContext.init(keyManagers, new TrustManager[] { new JSSECACertsTrustManager() }, new SecureRandom());
        } catch (KeyManagementException e) {
            throw new AssertionError(e); // The default params are fine!
        }
        return sslContext;
    }

    @Override
    public KeyStore getKeystore(String keystoreId) throws KeyStoreException {
        KeyStore keyStore = null;
        DatasourceConnectionFromXmlFile dsConnection = null;
        try {
            // Without datasource information the method returns null before any connection is
            // opened.
            DatasourceInformation dsInfo = DatasourceConnectionUtil.getDatasourceInformation();
            if (dsInfo == null)
                return null;
            dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            dsConnection.getConnection();

            KeyStoreDatasource ds = new JdbcKeystore(dsConnection);
            // The keystore id selects the stored key store, and it also seeds the password source
            // below.
            ds.setSelector(new String[] { keystoreId, "" });
            KeyStoreManager keyStoreManager = KeyStoreManager.createKeyStoreManager(ds, new DefaultPasswordSource(
                    keystoreId, ds.getKeyStoreName()));
            keyStore = keyStoreManager.getKeystore();
        } catch (Exception e) {
            // Every failure, including SQL and decryption errors, reaches the caller as a
            // KeyStoreException.
            throw new KeyStoreException(e);
        } finally {
            if (dsConnection != null)
                dsConnection.close();
        }
        return keyStore;
    }

    @Override
    public KeyManager[] getKeyManagers(String keyId) throws KeyStoreException {
        DatasourceConnectionFromXmlFile dsConnection = null;
        try {
            DatasourceInformation dsInfo = DatasourceConnectionUtil.getDatasourceInformation();
            if (dsInfo == null)
                return null;
            dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            dsConnection.getConnection();

            KeyStoreDatasource ds = new JdbcKeystore(dsConnection);

            URI uri = URI.create(URLDecoder.decode(keyId, "UTF-8"));

            ds.setSelector(new String[] { uri.getHost(), "" });

            DefaultPasswordSource password = new DefaultPasswordSource(uri.getHost(), ds.getKeyStoreName());
            KeyStoreManager keyStoreManager = KeyStoreManager.createKeyStoreManager(ds, password);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key store pass phrase also serves as the password for the private keys inside
            // it.
            keyManagerFactory.init(keyStoreManager.getKeystore(), password.getKeyStorePassPhrase());

            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            // An empty URI path makes substring(1) throw, which is wrapped into a
            // KeyStoreException below.
            return KeyManagerWrapper.wrap(keyManagers, uri.getPath().substring(1));
        } catch (Exception e) {
            throw new KeyStoreException(e);
        } finally {
            if (dsConnection != null)
                dsConnection.close();
        }
    }

    @Override
    public HostnameVerifier newHostNameVerifier() {
        return new PluginHostnameVerifier();
    }

    @Override
    public SSLContext newSslContext(String protocol, KeyStore keyStore, char[] keystorePass)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            KeyStoreException, IOException {
        // keystorePass is used as the private key password, so each key in the store must be
        // protected by it.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, keystorePass);
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        SSLContext sslContext = SSLContext.getInstance(protocol);
        try {
            sslContext.init(keyManagers, new TrustManager[] { new JSSECACertsTrustManager() }, new SecureRandom());
        } catch (KeyManagementException e) {
            throw new AssertionError(e); // The default params are fine!
        }
        return sslContext;
    }

    @Override
    public KeyStore createKeystore(byte[] key, byte[] certificates, char[] password) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, IOException {

        // The certificate bytes may hold several X.509 certificates; they become the chain in the
        // order they are parsed.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> generatedCerts = certificateFactory.generateCertificates(new ByteArrayInputStream(
                certificates));
        Certificate[] certs = generatedCerts.toArray(new Certificate[generatedCerts.size()]);
        // The key must be an RSA private key in PKCS#8 encoding, otherwise InvalidKeySpecException
        // is thrown.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty in-memory store; the single entry "pk" is
        // protected by the same password.
        keyStore.load(null, password);
        keyStore.setKeyEntry("pk", privateKey, password, certs);
        return keyStore;
    }

    @Override
    public IKeystoreCache getCAKeystoreCache() {
        // Returns the shared cache instance rather than a new one.
        return JSSECACertsCache.getInstance();
    }

    @Override
    public TrustManager[] getTrustManagers() {
        // A new trust manager array is built on each call.
        return new TrustManager[] { new JSSECACertsTrustManager() };
    }
}
