/*
 * Runs the server's plug-in installation once, after the Spring context is refreshed, and then
 * announces that it is done. The first ContextRefreshedEvent claims a guarded flag and hands the
 * installation to BlockingRetrier. Once that call returns, the publisher that Spring injected
 * through setApplicationEventPublisher broadcasts a PluginsInstalledEvent.
 */
package ch.dunes.vso.sdk.mbean;

import ch.dunes.ejb.client.VSOInternalServerFactoryClient;
import ch.dunes.util.BlockingRetrier;

import com.vmware.o11n.service.event.PluginsInstalledEvent;
import com.vmware.o11n.service.sdk.IScriptingSDK;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class PluginInstaller implements ApplicationListener<ContextRefreshedEvent>, ApplicationEventPublisherAware {

	private static final Logger log = LoggerFactory.getLogger(PluginInstaller.class);

	@Autowired
	private IScriptingSDK scriptingSDK;

	@Autowired
	private VSOInternalServerFactoryClient factory;

	/** Ensure we only run once. */
	private boolean invoked;

	private ApplicationEventPublisher applicationEventPublisher;

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Spring can publish ContextRefreshedEvent more than once, and the check and set must
		// happen together so only one caller gets past.
		synchronized (this) {
			if (invoked) {
				return;
			}
			invoked = true;
		}

		String failedMsg = "Unable to install plugins! ";

		BlockingRetrier.retryOperation(10000L, failedMsg, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				scriptingSDK.performPluginServerInstallation(factory);
				return null;
			}
		});

		log.info("Plugins installation completed! Sending PluginsInstalledEvent...");
		// Reached only when retryOperation returns normally, so listeners see this event only
		// after a completed installation.
		applicationEventPublisher.publishEvent(new PluginsInstalledEvent(this));

	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}
}
