package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * Exceptions that can be dealing with types on SDK module.
 *
 */
public class SDKNoSuchTypeException extends Exception implements Serializable
{
  /**
   * The message holds the unknown type name.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   *
   * @param type  The type that is not known
   */
  public SDKNoSuchTypeException(String type)
  {
    super(type);
  }

}
