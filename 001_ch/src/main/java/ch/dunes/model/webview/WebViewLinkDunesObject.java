package ch.dunes.model.webview;

public class WebViewLinkDunesObject extends WebViewLink
{
	private static final long serialVersionUID = 1L;

    /**
     * Constructor initializing all settable fields.
     *
     * @param aTagName the tag name of the link.
     * @param type the attribute type.
     * @param anUri the value of the link.
     * @throws IllegalArgumentException if aTagName is null
     */
    public WebViewLinkDunesObject( String aTagName, String type, String anUri)
	{
		super( aTagName, type, anUri );
	}

    /**
     * Constructor initializing the name and the type.
     *
     * @param name the name of the link.
     * @param type the attribute type.
     */
    public WebViewLinkDunesObject( String name, String type)
    {
        super( name, type );
    }
    
	/**
	 * Sets name, type and value again after construction so the two-argument path's state matches;
	 * description and configuration reference are copied too.
	 */
	public Object clone()
	{
		WebViewLinkDunesObject clone = null;

		clone = new WebViewLinkDunesObject( this.getName(),	this.getType(), this.getStringValue()	);

		clone.setName( this.getName() );
		clone.setTypeAsString( this.getTypeAsString() );
		clone.setValueAsString( this.getStringValue() );
		clone.setDescription( this.getDescription() );
		clone.setConfigurationReferenceId( this.getConfigurationElementId(), this.getConfigurationElementKey() );

		return clone;
	}
}
