/*
 * Declares an empty serializable type whose only member is its stream version identifier.
 */
package ch.dunes.model.pkg.impexp;

import java.io.Serializable;

public class PackageImportResult implements Serializable
{
	private static final long serialVersionUID = 1L;
}
