package ch.dunes.vso.sdk.api.query;

import java.io.Serializable;

/**
 * Query options a client passes along with an inventory request; handed unchanged to plug-in
 * factories that implement {@link IQuerySupport}. Travels from the client to the server, so it
 * is serializable.
 */
public class QuerySpec implements Serializable {

	private static final long serialVersionUID = 1L;
}
