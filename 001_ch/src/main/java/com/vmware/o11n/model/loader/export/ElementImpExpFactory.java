/*
 * Holds registries that map model classes, file extensions and object type names to exporters,
 * importers, creators and metadata handlers. The base constructor calls the abstract init, where a
 * subclass fills the tables through the protected register methods. Plain-file lookups fall back
 * to a "*" entry, and class-based handler lookup falls back to the Object.class entry. Metadata
 * handlers can be returned wrapped, so callers always get the context-aware interface.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.export.directory.DirectoryImpExpFactory;
import com.vmware.o11n.model.loader.export.filesystem.FilesystemImpExpFactory;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public abstract class ElementImpExpFactory {

	/**
	 * Exact-class lookup only; superclasses are not searched, so a subclass of a registered model
	 * type gets null.
	 */
	private final Hashtable<Class<?>, IElementExporter<?>> byClassExporter = new Hashtable<Class<?>, IElementExporter<?>>();

	/**
	 * Directory-backed element kinds are keyed by "/" plus their extension. "*" acts as the
	 * fallback for plain files.
	 */
	private final Hashtable<String, IElementImporter<? extends IPackageable>> byFileTypeImporter = new Hashtable<String, IElementImporter<? extends IPackageable>>();

	private final Hashtable<String, IElementImporter<? extends IPackageable>> byObjectTypeImporter = new Hashtable<String, IElementImporter<? extends IPackageable>>();
	
	/**
	 * getRegisterCreator lowercases the requested type before lookup, so creators must be
	 * registered under lowercase keys to be found.
	 */
	private final Hashtable<String, IElementCreator<? extends IPackageable>> byTypeCreator = new Hashtable<String, IElementCreator<? extends IPackageable>>();

	private final Hashtable<String, IMetadataHandler<? extends IPackageable>> byFileTypeHandler = new Hashtable<String, IMetadataHandler<? extends IPackageable>>();

	private final Hashtable<Class<?>, IMetadataHandler<? extends IPackageable>> byClassHandler = new Hashtable<Class<?>, IMetadataHandler<? extends IPackageable>>();

	/**
	 * init runs inside this constructor, before the subclass's own field initializers, so subclass
	 * init code must not depend on those fields.
	 */
	protected ElementImpExpFactory() {
		init();
	}

	protected abstract void init();

	protected void registerExporter(final Class<?> modelClass,
			final IElementExporter<?> exporter) {
		this.byClassExporter.put(modelClass, exporter);
	}

	/**
	 * Either key may be null to register in one table only; the checks matter because Hashtable
	 * rejects null keys. Registering the same key again replaces the earlier importer.
	 */
	protected void registerImporter(final String fileExt, final String type, final IElementImporter<? extends IPackageable> exporter) {
		if(fileExt!=null)
			this.byFileTypeImporter.put(fileExt, exporter);
		if(type!=null)
			this.byObjectTypeImporter.put(type, exporter);
	}
	
	protected void registerCreator(final String type, final IElementCreator<? extends IPackageable> creator) {
		this.byTypeCreator.put(type, creator);
	}

	protected void registerMetadataHandler(final Class<?> modelClass, final String fileExt, final IMetadataHandler<? extends IPackageable> handler) {
		if(fileExt!=null)
			this.byFileTypeHandler.put(fileExt, handler);
		if(modelClass!=null)
			this.byClassHandler.put(modelClass, handler);
	}

	protected IElementExporter<?> getRegisterExporter(final Class<?> modelClass) {
		final IElementExporter<?> exporter = this.byClassExporter
				.get(modelClass);
		return exporter;
	}

	protected IElementImporter<? extends IPackageable> getRegisterImporter(final File file) {

		String ext = FileHelper.getExtension(file);

		// If a directory's extension is "workflow", the key becomes "/workflow". Directories get
		// no "*" fallback, so an unregistered one yields null.
		if(file.isDirectory()) {
			ext = "/"+ext;
			return this.byFileTypeImporter.get(ext);
		} else {

			final IElementImporter<? extends IPackageable> ret = this.byFileTypeImporter.get(ext);
			// Plain files try their exact extension first and otherwise take the "*" importer,
			// which may itself be null.
			return ret!=null ? ret : this.byFileTypeImporter.get("*");
		}
	}

	protected IMetadataHandler<? extends IPackageable> getRegisterHandler(final File file) {

		String ext = FileHelper.getExtension(file);

		if(file.isDirectory()) {
			ext = "/"+ext;
			return this.byFileTypeHandler.get(ext);
		} else {

			final IMetadataHandler<? extends IPackageable> ret = this.byFileTypeHandler.get(ext);
			return ret!=null ? ret : this.byFileTypeHandler.get("*");
		}
	}

	/**
	 * Tries the exact class, then the Object.class entry, and returns null only if neither is
	 * registered.
	 */
	protected IMetadataHandler<? extends IPackageable> getRegisterHandler(final Class<?> modelClass)
	{
		IMetadataHandler<? extends IPackageable> result = this.byClassHandler.get(modelClass);
		if (result != null)
			return result;

		return this.byClassHandler.get(Object.class);
	}
	
	/**
	 * A null type throws NullPointerException from toLowerCase. For example, "Workflow" is looked
	 * up as "workflow".
	 */
	protected IElementCreator<? extends IPackageable> getRegisterCreator(final String type)
	{
		return this.byTypeCreator.get(type.toLowerCase());
	}

	/**
	 * Resolves by obj's runtime class, so obj must be non-null.
	 */
	@SuppressWarnings("unchecked")
	public <T> IElementExporter<T> getExporter(final T obj) {
		final Class<?> modelClass = obj.getClass();
		final IElementExporter<T> exporter = (IElementExporter<T>) getRegisterExporter(modelClass);
		return exporter;
	}

	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IElementImporter<T> getImporter(final File file) {
		final IElementImporter<T> importer = (IElementImporter<T>) getRegisterImporter(file);
		return importer;
	}

	/**
	 * Unlike getRegisterCreator, the type name is used as given, without lowercasing, then "*" is
	 * tried.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IElementImporter<T> getImporterByType(String type) {
		IElementImporter<T> importer = (IElementImporter<T>) this.byObjectTypeImporter.get(type);
		if(importer==null)
			importer = (IElementImporter<T>) this.byObjectTypeImporter.get("*");
		return importer;
	}	

	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IMetadataHandler<T> getMetadataHandler(final Class<?> modelClass) {
		final IMetadataHandler<T> importer = (IMetadataHandler<T>) getRegisterHandler(modelClass);
		return importer;
	}

	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IMetadataHandler<T> getMetadataHandler(final File file) {
		final IMetadataHandler<T> importer = (IMetadataHandler<T>) getRegisterHandler(file);
		return importer;
	}

	/**
	 * Null stays null. A handler that already implements the context-aware interface is returned
	 * as is, so it is never wrapped twice; anything else is wrapped in the decorator.
	 */
	private <T> IContextAwareMetadataHandler<T> makeContextAwareHandler(
			IMetadataHandler<T> handler) {
		if (handler == null)
			return null;
		if (handler instanceof IContextAwareMetadataHandler<?>)
			return (IContextAwareMetadataHandler<T>)handler;
		return new ContextAwareMetadataHandlerDecorator<T>(handler);
	}
	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IContextAwareMetadataHandler<T> getContextAwareMetadataHandler(
			final File file)
	{
		IMetadataHandler<T> handler = getMetadataHandler(file);
		return makeContextAwareHandler(handler);
	}
	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IContextAwareMetadataHandler<T> getContextAwareMetadataHandler(
			final Class<?> file)
	{
		IMetadataHandler<T> handler = getMetadataHandler(file);
		return makeContextAwareHandler(handler);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IPackageable> IElementCreator<T> getCreator(final String type) {
		final IElementCreator<T> creator = (IElementCreator<T>) getRegisterCreator(type);
		return creator;
	}
	
	/**
	 * Adapts a plain handler: the ModuleLoader argument is ignored and the CategoryFolder is
	 * reduced to its path, so category must be non-null.
	 */
	private class ContextAwareMetadataHandlerDecorator<T>
		implements IContextAwareMetadataHandler<T>
	{
		private final IMetadataHandler<T> delegate;
		
		public ContextAwareMetadataHandlerDecorator(
				final IMetadataHandler<T> delegate)
		{
			assert delegate != null;
			
			this.delegate = delegate;
		}
		
		public Properties getMetadataFromModel(T element) {
			return delegate.getMetadataFromModel(element);
		}
		public Properties loadMetadataFromLocation(File location,
				String categoryPath) throws IOException {
			return delegate.loadMetadataFromLocation(location, categoryPath);
		}
		public Properties getMetadataFromModel(ModuleLoader loader,
				T element) {
			return getMetadataFromModel(element);
		}
		public Properties loadMetadataFromLocation(ModuleLoader loader,
				File location, CategoryFolder category) throws IOException {
			return loadMetadataFromLocation(location, category.getPath());
		}
		public void postProcessMetadataForModel(T element,
				Properties existing) {
			delegate.postProcessMetadataForModel(element, existing);
		}
	};

	/**
	 * Each call builds a new factory and runs init again. This one returns the directory-based
	 * variant, and newFilesystemFactory returns the filesystem-based one.
	 */
	public static ElementImpExpFactory newFactory() {
		return new DirectoryImpExpFactory();
	}

	public static ElementImpExpFactory newFilesystemFactory() {
		return new FilesystemImpExpFactory();
	}

}
