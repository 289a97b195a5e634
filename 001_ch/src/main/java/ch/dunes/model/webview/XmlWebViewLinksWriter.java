package ch.dunes.model.webview;

import ch.dunes.model.Attribute;

import java.util.Collection;
import java.util.Iterator;

/**
 * writes web view links into xml
 *
 */
public class XmlWebViewLinksWriter {


	public XmlWebViewLinksWriter() {
	}

	/**
	 * write links found in web view into xml content (string format)
	 * @param view
	 * @return xml snipped (links only)
	 */
	public String getXmlLinksFromWebView(WebView view){
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
		buffer.append("<web-view-links>\n");
		
		Collection<?> links = view.getWebViewLinks();
		Iterator<?> iter = links.iterator();
		while(iter.hasNext()){
			
			Object curr = iter.next();
			
			try{				
				// A non-Attribute entry is logged with its class loader, which helps when the same
				// class is loaded twice, then rethrown.
				Attribute link = (Attribute)curr;				
				this.appendWebViewLink(buffer, link);
				
			}catch (ClassCastException ex) {
				
				System.err.println("Item is not an Attribute : " + curr + " (class: " + curr.getClass().getName() + ") - coming from CL : " + curr.getClass().getClassLoader());
				throw ex;
			}						
		}
		
		buffer.append("</web-view-links>\n");
		
		return buffer.toString();
	}
	
	/**
	 * append web link to buffer
	 * @param buffer
	 * @param link
	 */
	public void appendWebViewLink(StringBuffer buffer, Attribute link){

		if (link!=null){
			
			buffer.append("<link ");
			buffer.append("name=\"" + escapeAttribute(link.getName()) + "\" ");
			buffer.append("type=\"" + escapeAttribute(link.getType()) + "\" ");
			
			// Configuration-backed links are written as empty elements; their value is not stored.
			if (link.isUsingConfigurationElement()){
				buffer.append("conf-id=\"" + escapeAttribute(link.getConfigurationElementId()) + "\" ");
				buffer.append("conf-key=\"" + escapeAttribute(link.getConfigurationElementKey()) + "\" ");
				buffer.append(" />\n");
			}else{						
				buffer.append("><![CDATA[");
				String value = link.getStringValue();
				//split any CDATA terminator contained in the value
				buffer.append(value == null ? null : value.replace("]]>", "]]]]><![CDATA[>"));						
				buffer.append("]]>");				
				buffer.append("</link>\n");								
			}
		}
	}

	/**
	 * escape a value to be written inside a double-quoted xml attribute
	 * @param value
	 * @return escaped text
	 */
	private static String escapeAttribute(Object value){
		// A null value becomes the text "null"; greater-than is left as is, which is allowed
		// inside attribute values.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * write links into xml content (string format)
	 * @param links
	 * @return xml snipped (links only)
	 */
	public String getXmlLinksFromAttributes(Collection<? extends Attribute> links){

		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
		buffer.append("<web-view-links>\n");

		Iterator<? extends Attribute> iter = links.iterator();
		while(iter.hasNext()){

			Attribute link = iter.next();			
			this.appendWebViewLink(buffer, link);					
		}

		buffer.append("</web-view-links>\n");
		
		return buffer.toString();
	}
	
	/**
	 * Test methods
	 * @param args
	 */
	public static void main(String[] args) {
		
		try {
						
			WebView webView = new WebView("_none_");
			webView.initWebViewContent();
			
			webView.addWebViewLink(new WebViewLinkDunesObject("link1", "dunes://service.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'"), false);
			webView.addWebViewLink(new WebViewLinkDunesObject("link2", "dunes://service.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'"), false);
			webView.addWebViewLink(new WebViewLinkDunesObject("link3", "dunes://service.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow'"), false);
			
			XmlWebViewLinksWriter writer = new XmlWebViewLinksWriter();
			
			System.out.println("'" + writer.getXmlLinksFromWebView(webView) + "'");
						
		} catch (Exception ex) {
			
			ex.printStackTrace();			
		}		
	}
}
