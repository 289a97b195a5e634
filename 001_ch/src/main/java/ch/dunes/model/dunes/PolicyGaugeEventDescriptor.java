/*
 * Holds a gauge event's key and optional min and max bounds, taking the key from the event string
 * passed to the constructor.
 */
package ch.dunes.model.dunes;

public class PolicyGaugeEventDescriptor
        extends PolicyEventDescriptor
{
	private String key;
	
	private Double minValue;
	private Double maxValue;
	
	public Double getMaxValue()
	{
		return maxValue;
	}
	
	public Double getMinValue()
	{
		return minValue;
	}

	public void setMaxValue(Double double1)
	{
		maxValue = double1;
	}

	public void setMinValue(Double double1)
	{
		minValue = double1;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String k)
	{
		this.key = k;
	}

	public PolicyGaugeEventDescriptor(String value)
	{
		super(value);
		this.setName(value);
	}
	
	/**
	 * Sets the key only when the name has at least three characters beyond ON_GAUGE; otherwise the
	 * key is left unchanged.
	 */
	public void setName(String name)
	{
	    if (name!=null && name.length() > ON_GAUGE.length()+2 )
	    	key = name.substring(ON_GAUGE.length()+1);
	}
	
	/**
	 * Yields "Threshold.null" when no key was ever set.
	 */
	public String getName() {
		return "Threshold."+key;
	}
}
