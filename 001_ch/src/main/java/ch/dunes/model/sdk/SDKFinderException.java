/*
 * Checked exception for finder failures that carries an optional details string beside message and
 * cause; details stays null unless a constructor supplies it.
 */
package ch.dunes.model.sdk;

/**
 * Exception thrown during execution of finder.
 */
public class SDKFinderException extends Exception {
   private static final long serialVersionUID = 1L;
   
   /**
    * Additional details for the exception.
    */
   private final String details;

	public SDKFinderException(String message) {
		super(message);
      details = null;
	}

	public SDKFinderException(String message, Throwable cause) {
      this(message, null, cause);
	}

   public SDKFinderException(String message, String details, Throwable cause) {
      super(message, cause);
      this.details = details;
   }

   /**
    * Copies message, cause and details from the runtime form, so wrapping loses none of them.
    */
   public SDKFinderException(SDKRichFinderRuntimeException e) {
      super(e.getMessage(), e.getCause());
      this.details = e.getDetails();
   }

   /**
    * Get detail information.
    */
   public String getDetails()
   {
      return details;
   }
}
