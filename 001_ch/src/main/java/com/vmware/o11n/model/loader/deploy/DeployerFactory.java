/*
 * Keeps a table from model class to the deployer for that class. The private constructor fills it
 * through init, so instances come only from newFactory. getDeployer then picks a deployer by the
 * element's exact runtime class.
 */
package com.vmware.o11n.model.loader.deploy;

import ch.dunes.model.IPackageable;
import ch.dunes.model.workflow.Workflow;

import java.util.Hashtable;

public class DeployerFactory {

	/**
	 * Keyed by exact class, so an instance of a subclass of a registered type finds no entry.
	 */
	private final Hashtable<Class<?>, IElementDeployer<? extends IPackageable>> byClassDeployer = new Hashtable<Class<?>, IElementDeployer<? extends IPackageable>>();

	private DeployerFactory() {
		init();
	}

	private void init() {
		this.registerDeployer(Workflow.class, new Workflow_Deployer());
	}

	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IElementDeployer<T> getDeployer(T obj) {
		// Returns null when no deployer is registered for this class. The unchecked cast relies on
		// each class being registered with a deployer for that same type.
		final Class<?> modelClass = obj.getClass();
		final IElementDeployer<T> importer = (IElementDeployer<T>) this
				.getRegisterDeployer(modelClass);
		return importer;
	}

	protected IElementDeployer<? extends IPackageable> getRegisterDeployer(
			final Class<?> modelClass) {
		final IElementDeployer<? extends IPackageable> importer = this.byClassDeployer
				.get(modelClass);
		return importer;
	}

	protected void registerDeployer(final Class<?> modelClass,
			final IElementDeployer<? extends IPackageable> deployer) {
		this.byClassDeployer.put(modelClass, deployer);
	}

	public static DeployerFactory newFactory() {
		return new DeployerFactory();
	}

}
