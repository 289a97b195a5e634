package ch.dunes.model.configuration;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

/**
 * Stored XML of a configuration element, with an optional signature. The element id points back to
 * the owning element.
 */
public class ConfigurationElementContent extends DunesObject implements IDunesObjectContent, IContentApproval {

    private static final long serialVersionUID = 1L;

	public String configurationElementId;
	
	public String xmlContent;
	
	protected transient ContentSignature contentSignature;
	
	public ConfigurationElementContent(String id) {
		super(id);
	}
	
	public ConfigurationElementContent(IObjectFactory factory, String id) {
		super(factory, id);
	}

	/**
	 * Gets the configuration Element id.
	 * 
	 * @return the configuration element id
	 */
	public String getConfigurationElementId() {
		return configurationElementId;
	}

	/**
	 * Sets the configuration element id.
	 * 
	 * @param aCfgEltId
	 *            the configuration element id
	 */
	public void setConfigurationElementId(String aCfgEltId) {
		this.configurationElementId = aCfgEltId;
	}

	/**
	 * Gets the xml Content.
	 * 
	 * @return the xml Content of the configuration element
	 */
	public String getXmlContent() {
		return xmlContent;
	}
	
	public void setXmlContent(String value) {
		xmlContent = value;
	}
	
	/**
	 * Gets the encrypted xml Content, in which the attribute values are encrypted.
	 * 
	 * @return the encrypted xml Content of the configuration element
	 */
	public String getEncryptedXmlContent() {
		// Parses the stored plain XML and writes it again with the attribute values encrypted. It
		// does not change the stored content.
		XmlModelReader reader = new XmlConfigurationElementContentReader(false);
		ConfigurationElement confEl 
			= (ConfigurationElement) reader.readFromXml(xmlContent);
		XmlModelWriter writer 
			= new XmlConfigurationElementContentWriter(true, true);
		return writer.writeAsXml(confEl);
	}
	
	/**
	 * Sets the xml Content from an encrypted xml Content, in which the attribute values are encrypted.
	 * 
	 * @param value the encrypted xml Content of the configuration element
	 */
	public void setEncryptedXmlContent(String value) {
		// Reverse of getEncryptedXmlContent: reads the encrypted form and stores it as plain XML.
		XmlConfigurationElementContentReader reader 
			= new XmlConfigurationElementContentReader(true);
		ConfigurationElement confEl = (ConfigurationElement) reader.readFromXml(value);		
		XmlConfigurationElementContentWriter writer 
			= new XmlConfigurationElementContentWriter(true, false);
		xmlContent = writer.writeAsXml(confEl);		
	}

	public String getDunesObjectName() {
		return "ConfigurationElementContent";
	}

	public void invalidate() {
		super.invalidate();
	}

	// -------------------------------------------------------------------------
	// Start: content signature
	// -------------------------------------------------------------------------

	public ContentSignature getContentSignature() {
		if (contentSignature == null) {
			try {
				contentSignature = ((IDunesObjectFactory) getFactory()).getContentSignature(getId());
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}
		return contentSignature;
	}
	
	public void setContentSignature(ContentSignature value) {
		contentSignature = value;
		if (value != null) {
			contentSignature.setDunesObjectId(getId());
		}
	}

	/**
	 * Like getContentSignature but with a caller-supplied factory. A failure leaves the signature
	 * null, so the next call retries.
	 */
	public void loadContentSignature(IObjectFactory factory) {
		if (contentSignature == null) {
			try {
				contentSignature = ((IDunesObjectFactory) factory).getContentSignature(getId());
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}
	}

	public boolean hasContentSignature() {
		return contentSignature != null;
	}		
	
	/**
	 * Uses the platform default charset, so the signed bytes can differ between JVMs when the XML
	 * has non-ASCII characters.
	 */
	public byte[] getDataToSign() {
		if (xmlContent != null) {
			return xmlContent.getBytes();
		} else {
			return null;
		}
	}

	public ModelObjectHandle getParentObjectHandle() {
		return new ModelObjectHandle("ConfigurationElement", configurationElementId);
	}

	
}
