package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.IPluginEventPublisher;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event publisher of one module, registered with its adaptor for the watched objects; it passes
 * the events to the server's publisher.
 */
public class SDKModuleEventPublisher implements IPluginEventPublisher {

	private static final Logger log = LoggerFactory.getLogger(SDKModuleEventPublisher.class);

	private final SDKModuleDescription module;
	private final IPluginEventPublisher publisher;

	public SDKModuleEventPublisher(SDKModuleDescription module, IPluginEventPublisher publisher) {
		this.module = module;
		this.publisher = publisher;
	}

	@Override
	public void pushTrigger(String id, String triggerName, Properties properties) {
		log.debug("Plug-in '" + module.getModuleName() + "' fires trigger '" + triggerName + "' of object '" + id + "'");
		publisher.pushTrigger(id, triggerName, properties);
	}
}
