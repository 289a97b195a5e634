package ch.dunes.scripting.common;

/**
 * Exception signaling a user script has been interrupted.
 * Extends error to make sure the script aborts !
 * 
 */
public class ScriptInterruptedException extends Error {
    private static final long serialVersionUID = 1L;

    public ScriptInterruptedException(String message) {
        super(message);
    }

}
