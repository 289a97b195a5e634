package ch.dunes.model.sdk;

/**
 * Thrown by a plug-in finder to report a failure with additional details;
 * the finder turns it into an {@link SDKFinderException} carrying the same
 * message, details and cause.
 */
public class SDKRichFinderRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Additional details for the exception.
	 */
	private final String details;

	public SDKRichFinderRuntimeException(String message, String details, Throwable cause)
	{
		super(message, cause);
		this.details = details;
	}

	/**
	 * Get detail information.
	 */
	public String getDetails()
	{
		return details;
	}
}
