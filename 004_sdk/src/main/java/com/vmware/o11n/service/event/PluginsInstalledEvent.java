package com.vmware.o11n.service.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published once the plug-ins' server content is installed.
 */
public class PluginsInstalledEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public PluginsInstalledEvent(Object source) {
		super(source);
	}
}
