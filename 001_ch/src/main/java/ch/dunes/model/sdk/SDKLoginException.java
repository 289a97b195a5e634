package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * Exceptions that can be thrown while logging in to
 * a SDK module.
 */
public class SDKLoginException extends java.lang.Exception  implements Serializable
{
  /**
   * Checked exception thrown when logging in to a module fails.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   *
   * @param msg  The detailed message for the exception
   */
  public SDKLoginException(String msg)
  {
    super(msg);
  }

}
