package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.IPluginFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * This class is abstract helper to create interface instance created by factory.
 * It also handles any exception during that creation.
 *
 */
abstract class PluginFactoryCreator {

	/** Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginFactoryCreator.class);

	/** Factory lock. */
	private final Object lock = new Object();
	/** Factory instance. */
	private IPluginFactory pluginFactory;
	/** Error Message. */
	private String errorMessage;
	/** Exception. */
	private Exception referenceException;
	/** Mark as error. */
	private boolean markAsError;
	/** Initialized; */
	private boolean initialized;
	/** Class loader. */
	private final ClassLoader classLoader;

	/**
	 * Factory creator.
	 * @param classLoader classloader
	 */
	public PluginFactoryCreator(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Get factory; If the factory wasn't initialized yet, create one;
	 * @return plugin factory
	 */
	public IPluginFactory getPluginFactory() {
		synchronized (lock) {	
			if (!initialized) {
				initialized = true;

         		// save context classloaded
         		ClassLoader callerClassLoader = Thread.currentThread().getContextClassLoader();
				try {
					// set classloader for creation
					Thread.currentThread().setContextClassLoader(classLoader);

					pluginFactory = create();

				} finally {
					// restore context
					Thread.currentThread().setContextClassLoader(callerClassLoader);
				}            
			}
		}
		return pluginFactory;
	}

	/**
	 * Get current factory.
	 * @return null if not created yet
	 */
	public IPluginFactory getCurrentPluginFactory() {
		return pluginFactory;
	}

	/**
	 * Get error message.
	 * @return error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Get last ecxeption.
	 * @return exception
	 */
	public Exception getException() {
		return referenceException;
	}

	/**
	 * Mark factory as an error.
	 * @param e exception
	 * @param message message
	 * @return null
	 */
	public IPluginFactory markAsError(Exception e, String message) {
		this.errorMessage = message;
		this.referenceException = e;
		this.markAsError = true;
		LOGGER.debug(message, e);
		return null;
	}

	/**
	 * Create factory. This is method doing all the work by class extending this class.
	 * @return plugin factory 
	 */
	public abstract IPluginFactory create();

	/**
	 * Factory has error flag.
	 * @return true if the factory was marked as an error.
	 */
	public boolean hasError() {
		return markAsError;
	}
}
