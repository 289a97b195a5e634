/*
 * Parses a web-view-links XML document into WebViewLink objects through the SAX callbacks of
 * BasicXmlReader. A link start tag creates the current link and opens a text buffer, characters
 * fills that buffer, and the matching end tag sets the buffered text as the link value and appends
 * the link to the list. loadFromXmlContent runs one parse and returns that list, and
 * loadWebViewLinksFromDBContent passes the list to a WebView.
 */
package ch.dunes.model.webview;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWebViewLinksReader extends BasicXmlReader {

	/**
	 * Links from every parse on this reader collect here; loadFromXmlContent and getLinks return
	 * this same vector rather than a copy.
	 */
	private Vector<WebViewLink> webViewLinks = new Vector<WebViewLink>();  
	/**
	 * Non-null only between a link's start tag and end tag, so text outside links is ignored.
	 */
	private StringBuffer readingBuffer;
	/**
	 * Link being filled; it is set at each link start tag and appended at the matching end tag.
	 */
	private WebViewLink currWebViewLink;
	private boolean loadingOldStyle;
	
	public XmlWebViewLinksReader() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processStartElement(java.lang.String, org.xml.sax.Attributes)
	 */
	protected void processStartElement(String elm, Attributes att) throws SAXException {

		if (elm.equalsIgnoreCase("link")){
			
			if (att!=null){
				
				String type = att.getValue("type");
				String obj_type = att.getValue("object-type");
				String name = att.getValue("name");
				String confId = att.getValue("conf-id");
				String confKey = att.getValue("conf-key");
				
				// Old-style links carry the type DunesObject and keep the real object type in
				// object-type, so that attribute becomes the link type; otherwise type is used
				// directly.
				if (type.equals("DunesObject")){
					//old type
					this.currWebViewLink = new WebViewLinkDunesObject(name, obj_type);
					this.loadingOldStyle =true;
				}else{
					this.currWebViewLink = new WebViewLinkDunesObject(name, type);
					this.loadingOldStyle =false;
				}
				
				// The configuration reference is set only when conf-id is present; conf-key may
				// still be null.
				if (confId!=null){
					this.currWebViewLink.setConfigurationReferenceId(confId, confKey);
				}			
			}		
			this.readingBuffer = new StringBuffer();
		}

	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processEndElement(java.lang.String)
	 */
	protected void processEndElement(String elm) throws SAXException {

		if (elm.equalsIgnoreCase("link")){
		
			// SAX may deliver the text in several characters calls; the buffer joins them, CDATA
			// content included, before the text becomes the link value.
			String content = this.readingBuffer.toString();						

			this.currWebViewLink.setValueAsString(content);
			this.webViewLinks.add(this.currWebViewLink);
						
			this.readingBuffer = null;			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#postProcessDocument()
	 */
	protected void postProcessDocument() throws SAXException {
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#preProcessDocument()
	 */
	protected void preProcessDocument() throws SAXException {

	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] chars, int start, int length) throws SAXException {
				
		if (this.readingBuffer!=null){
			this.readingBuffer.append(chars, start, length);
		}
	}

	/**
	 * load webview links used in web view from xml content
	 * @param xmlLinks
	 * @return links
	 */
	public Vector<WebViewLink> loadFromXmlContent(String xmlLinks){
		
		// A result of -1 is only logged; links collected before the error are still returned.
		int ret = this.parseWithContent(xmlLinks);
		if (ret == -1){
			Logger.getLogger(this.getClass()).warn("Error while parsing webview", this.getError());
		}		
		
		return this.webViewLinks;
	}
	/**
	 * loadFromDB web view links used in web view 
	 * @param view attached web view
	 * @param xmlLinks xml links content
	 */
	public void loadWebViewLinksFromDBContent(WebView view, String xmlLinks){

		Vector<WebViewLink> links = loadFromXmlContent(xmlLinks);

		view.setWebViewLinks(links);
	}
	
	/**
	 * test methods
	 * @param args
	 */
	public static void main(String[] args) {
		
		try {
			
			// Old-style links with no object-type attribute, so each link is created with a null
			// type.
			String xmlLinks = "<web-view-links>" + 
			"<link name=\"link1\" type=\"DunesObject\"><![CDATA[dunes://service.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow']]></link>" +
			"<link name=\"link2\" type=\"DunesObject\"><![CDATA[dunes://service.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow']]></link>" +
			"<link name=\"link3\" type=\"DunesObject\"><![CDATA[dunes://service.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow']]></link>" +
			"</web-view-links>";
			
			XmlWebViewLinksReader reader = new XmlWebViewLinksReader();
			
			Vector<WebViewLink> links = reader.loadFromXmlContent(xmlLinks);			
			
			System.out.println("Links:");			
			if(links!=null){
				for (WebViewLink link : links) {
										
					System.out.println("\tLink name:'" + link.getName() + "' - uri:'" + link.getStringValue()  +  "'");
				}				
			}			
		} catch (Exception ex) {
			
			ex.printStackTrace();			
		}		
	}

	/**
	 * get list of links parsed
	 * @return
	 */
	public List<WebViewLink> getLinks() {
		return this.webViewLinks;
	}
}
