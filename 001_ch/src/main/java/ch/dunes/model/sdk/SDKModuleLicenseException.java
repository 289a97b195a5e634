package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * Exceptions related to the license of
 * a SDK module.
 */
public class SDKModuleLicenseException extends Exception implements Serializable
{
  /**
   * Checked exception related to a module's license.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   *
   * @param msg  The detailed message for the exception
   */
  public SDKModuleLicenseException(String msg)
  {
    super(msg);
  }
}
