/*
 * Immutable record of one problem: its severity, its message, the model it concerns and the
 * resource it came from. Model and resource may each be null. Status does not override equals, so
 * two records compare equal only when they are the same object.
 */
package com.vmware.o11n.model.loader;

import java.net.URI;

public class Status {

    public static enum Severity {
	Error, Warning
    }

    private final String message;

    private final Object model;

    private final URI resource;

    private final Severity severity;

    public Status(Severity severity, String message, Object model, URI resource) {
	this.severity = severity;
	this.message = message;
	this.model = model;
	this.resource = resource;
    }

    public String getMessage() {
	return message;
    }

    public Object getModel() {
	return model;
    }

    public Severity getSeverity() {
	return severity;
    }

    public URI getResource() {
	return resource;
    }

}
