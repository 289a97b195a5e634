/*
 * Declares how to write and read a named attribute on a Policy.
 */
package ch.dunes.scripting.common;

import ch.dunes.model.dunes.Policy;

public interface IPolicyAdapter {
	public void setAttribute(Policy policy, String name, Object value);

	public Object getAttribute(Policy policy, String name);
}
