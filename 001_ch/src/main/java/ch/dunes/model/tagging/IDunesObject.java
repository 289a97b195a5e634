/*
 * Contract for objects that expose a URI id and an inventory path.
 */
package ch.dunes.model.tagging;

import java.net.URI;
import java.util.List;

public interface IDunesObject
{
	public abstract List<String> inventoryPath();

	public abstract URI getId();

}
