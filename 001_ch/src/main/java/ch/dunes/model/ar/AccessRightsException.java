/*
 * Checked exception for access-rights failures; its four constructors match Exception's: with a
 * message, a cause, both or neither.
 */
package ch.dunes.model.ar;

public class AccessRightsException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AccessRightsException()
    {
        super();
    }

    public AccessRightsException(String message)
    {
        super(message);
    }

    public AccessRightsException(Throwable cause)
    {
        super(cause);
    }

    public AccessRightsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
