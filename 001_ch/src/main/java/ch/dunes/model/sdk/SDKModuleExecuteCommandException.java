/*
 * Checked exception that carries only a detail message, passed unchanged to Exception and returned
 * by getMessage.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKModuleExecuteCommandException extends Exception implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SDKModuleExecuteCommandException( String message)
	{
		super(message);
	}
}
