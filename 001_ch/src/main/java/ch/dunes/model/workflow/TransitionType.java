package ch.dunes.model.workflow;

/**
 * This class defines the allowed/known transition types which can be used
 * in workflow definitions. Two instances are equal, in the sense of the
 * equals() method, if their values are equal.
 */
public class TransitionType 
{
	/**
	 * A "normal" transition.
	 */
	public final static TransitionType normal = new TransitionType("normal");
	/**
	 * This is used to match a "yes" resulting from a decision activity.
	 */
	public final static TransitionType yes = new TransitionType("yes");
	/**
	 * This is used to match a "no" resulting from a decision activity.
	 */
	public final static TransitionType no = new TransitionType("no");
	/**
	 * Transition executed in case of an exception.
	 */
	public final static TransitionType exception = new TransitionType("exception");
	/**
	 * Similar to the exception transition. However, this is used in case an exception appears
	 * in the loop initializer of an iterate activity.
	 */
	public final static TransitionType exceptionInLoopInitializer = new TransitionType("exceptionInLoopInitializer");
	/**
	 * Transition executed in case of a timeout condition.
	 */
	public final static TransitionType timeout = new TransitionType("timeout");
	/**
	 * This is used to match a "iterate" resulting when an iterator iterates as defined in the
	 * followed transition.
	 */
	public final static TransitionType iterate = new TransitionType("iterate");
	/**
	 * This is used to match a transition leading outside an iterator definition or moving towards the end activity
	 * of a loop.
	 */
	public final static TransitionType end = new TransitionType("end");
	/**
	 * This is used to skip the exception state of a workflow token and get back to normal execution state.
	 */
	public final static TransitionType resumeFromException = new TransitionType("resumeFromException");
	/**
	 * This is used to fail the running workflow token from exception state.
	 */
	public final static TransitionType failFromException = new TransitionType("failFromException");
	
	/**
	 * The value of this transition type (e.g. "normal")
	 */
	private String value;
	
	/**
	 * Constructor.
	 * @param value
	 * 		the value of the newly created instance
	 */
	private TransitionType(String value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}
		this.value = value;
	}

	/**
	 * Returns the value of this transition type (e.g. "normal").
	 * @return
	 * 		the value
	 */
	public String getValue()
	{
		return value;
	}
	
	public boolean isErrorTransition()
	{
		// The checks go through equals, so an instance created by valueOf with the same text also
		// counts as an error transition.
		return this.equals(exception) || this.equals(exceptionInLoopInitializer) || this.equals(failFromException);
	}
	
	
	/**
	 * Two objects of type <code>TransitionType</code> are considered equal, if their
	 * value is equal.
	 * 
	 * @see #value
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) 
	{
		if (obj == null)
		{
			return false;
		}

		else if (!obj.getClass().equals(TransitionType.class))
		{
			return false;
		}
		
		return this.value.equals(((TransitionType)obj).value);
	}
	
	/**
	 * @see #equals(Object)
	 */
	public int hashCode()
	{
		return value.hashCode();
	}

	/**
	 * A new instance is created on every call, even for known values. Compare with equals, not ==.
	 * Unknown strings are accepted, and null throws NullPointerException.
	 */
	public static TransitionType valueOf(String transitionType)
	{
		return new TransitionType(transitionType);
	}

	/**
	 * @return the value of this transition type
	 */
	public String toString()
	{
		return this.value;
	}
}
