/*
 * Wraps X.509 key managers so that every alias choice returns one fixed alias. This covers client
 * and server choices, for sockets as well as engines. Alias lists, certificate chains and private
 * keys are still looked up in the wrapped manager. The wrapper holds no keys of its own, so the
 * handshake gets a key only when the alias names an entry of the wrapped manager.
 */
package ch.dunes.crypto;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key managers that always present the key entry of one alias, whatever the peer asks for.
 */
public class KeyManagerWrapper extends X509ExtendedKeyManager {

	/**
	 * Answers every lookup by alias; only the alias choice is replaced.
	 */
	private final X509ExtendedKeyManager delegate;
	private final String alias;

	private KeyManagerWrapper(X509ExtendedKeyManager delegate, String alias) {
		this.delegate = delegate;
		this.alias = alias;
	}

	/**
	 * @return the key managers, each X.509 one wrapped so that it chooses the given alias
	 */
	public static KeyManager[] wrap(KeyManager[] keyManagers, String alias) {
		KeyManager[] result = new KeyManager[keyManagers.length];
		for (int i = 0; i < keyManagers.length; i++) {
			// A key manager of any other kind stays at its index unchanged, so the result has the
			// same length and order as the input.
			result[i] = keyManagers[i] instanceof X509ExtendedKeyManager
					? new KeyManagerWrapper((X509ExtendedKeyManager) keyManagers[i], alias)
					: keyManagers[i];
		}
		return result;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// Key type, issuers and socket are ignored, so the fixed alias is returned even when the
		// peer's accepted issuers do not match its certificate.
		return alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate.getClientAliases(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate.getServerAliases(keyType, issuers);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}
}
