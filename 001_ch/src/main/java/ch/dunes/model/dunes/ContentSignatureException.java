package ch.dunes.model.dunes;

/**
 * Exception thrown for every problem with contentSignature.
 */
public class ContentSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param message the message
     */
    public ContentSignatureException(String message) {
        // Only a message is kept, and ContentSignatureHelper folds the cause into it.
        super(message);
    }
}
