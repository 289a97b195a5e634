package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * Exceptions that can be thrown while initializing
 * a SDK module.
 */
public class SDKInitializationException extends java.lang.Exception  implements Serializable
{
  /**
   * Checked exception thrown when a module fails to initialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   *
   * @param msg  The detailed message for the exception
   */
  public SDKInitializationException(String msg)
  {
    super(msg);
  }

}
