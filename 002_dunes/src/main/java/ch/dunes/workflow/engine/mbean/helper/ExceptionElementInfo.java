package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.workflow.TransitionType;

/**
 * Class that contains the information about the last exceptional transition: The faulty workflow element the type of
 * the tranaition and the Exception thrown
 *
 */
public class ExceptionElementInfo {
    /**
     * Immutable record of the last exceptional transition; all three fields are set once in the
     * constructor.
     */
    private final String element;
    private final TransitionType transition;
    /**
     * Kept as a string of details rather than the thrown object itself.
     */
    private final String exception;

    /**
     * @param element
     *            The faulty workflow element
     * @param transition
     *            Type of the tranaition
     * @param exception
     *            Details about the Exception thrown
     */
    public ExceptionElementInfo(String element, TransitionType transition, String exception) {
        super();
        this.element = element;
        this.transition = transition;
        this.exception = exception;
    }

    /**
     * @return the element
     */
    public String getElement() {
        return element;
    }

    /**
     * @return the transition
     */
    public TransitionType getTransition() {
        return transition;
    }

    /**
     * @return A string with information about the exception
     */
    public String getException() {
        return exception;
    }

}
