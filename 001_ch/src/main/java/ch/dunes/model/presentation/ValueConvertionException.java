package ch.dunes.model.presentation;

/**
 * Thrown by methods which transform a textual value to the internal representation of a
 * parameter.
 * 
 */
public class ValueConvertionException extends Exception {
    private static final long serialVersionUID = 1L;


    public ValueConvertionException() {
        super();
    }
    
    public ValueConvertionException(String message) {
        super(message);
    }
    /**
     * Construct with a Throwable.
     * 
     * @param throwable Throwable.
     *        <ul>
     *        <li><code>null</code> value is permitted, and indicates that the
     *        cause is nonexistent or unknown.</li>
     *        </ul>
     */
    public ValueConvertionException(final Throwable throwable) {
        // The message is taken from the cause by the Exception constructor.
        super(throwable);
    }

    /**
     * Construct with a Throwable and message.
     * 
     * @param message Text message.
     *        <ul>
     *        <li><code>null</code> value is permitted, and indicates that the
     *        Exception is empty.</li>
     *        </ul>
     * @param throwable Throwable.
     *        <ul>
     *        <li><code>null</code> value is permitted, and indicates that the
     *        cause is nonexistent or unknown.</li>
     *        </ul>
     */
    public ValueConvertionException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
