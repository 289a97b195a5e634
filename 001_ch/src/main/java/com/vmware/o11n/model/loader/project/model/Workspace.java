package com.vmware.o11n.model.loader.project.model;

import ch.dunes.crypto.KeyStoreManager;

/**
 * The place projects live in; it holds the keystore their module loaders read packages with.
 */
public class Workspace {

	private final KeyStoreManager keystoreManager;

	public Workspace(KeyStoreManager keystoreManager) {
		this.keystoreManager = keystoreManager;
	}

	public KeyStoreManager getKeystoreManager() {
		return keystoreManager;
	}
}
