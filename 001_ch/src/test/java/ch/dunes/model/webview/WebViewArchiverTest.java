/*
 * Builds a web view with one HTML item, one binary item and two links, archives it and unarchives
 * the result. It then checks that the fields, the items found by path and the links survive the
 * round trip. One link carries a string value holding quotes and a CDATA end marker; the other is
 * tied to a configuration element id and key instead. The read view reports the 3.1 web view
 * version, though the test never sets one.
 */
package ch.dunes.model.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/**
 * A web view archived by WebViewArchiver.archiveWebView, as the package export does, and read back
 * by WebViewUnarchiver.unarchiveWebView: attributes, items by type and links (through
 * XmlWebViewLinksWriter and XmlWebViewLinksReader).
 */
public class WebViewArchiverTest {

	@Test
	public void webViewReadsBackWithItemsAndLinks() throws Exception {
		WebView view = new WebView(null, "wv-1");
		view.initWebViewContent();
		view.setName("My view");
		view.setVersion("1.0.0");
		view.setUrlFolder("myview");
		view.setDescription("a v\u00e9ry nice view");
		WebViewItemHtmlContent page = new WebViewItemHtmlContent("index.html");
		page.setHtmlContent("<html>h\u00e9llo</html>");
		view.addWebViewItem(page, false);
		WebViewItemBinary binary = new WebViewItemBinary("lib/data.bin");
		// The data includes 0 and 0xff, byte values that a text round trip could alter.
		binary.setDatas(new byte[] { 0, 1, (byte) 0xff, 'x' });
		view.addWebViewItem(binary, false);
		WebViewLink workflow = new WebViewLinkDunesObject("wf", "Workflow");
		workflow.setValueAsString("dunes://service.dunes.ch/Workflow?id='w1]]>'&dunesName='Workflow'");
		view.addWebViewLink(workflow, false);
		WebViewLink configured = new WebViewLinkDunesObject("conf", "string");
		configured.setConfigurationReferenceId("ce-1", "host");
		view.addWebViewLink(configured, false);

		WebView read = new WebViewUnarchiver().unarchiveWebView(new WebViewArchiver().archiveWebView(view));
		assertEquals("wv-1", read.getId());
		assertEquals("My view", read.getName());
		assertEquals("1.0.0", read.getVersion());
		assertEquals("myview", read.getUrlFolder());
		assertEquals("a v\u00e9ry nice view", read.getDescription());
		assertEquals(WebView.WEBVIEW_VERSION_3_1, read.getWebViewVersion());

		assertEquals(2, read.getWebViewItems().size());
		assertEquals("<html>h\u00e9llo</html>", ((WebViewItemHtmlContent) read.getWebViewItemForPath("index.html")).getHtmlContent());
		assertArrayEquals(binary.getDatas(), ((WebViewItemBinary) read.getWebViewItemForPath("lib/data.bin")).getDatas());

		List<WebViewLink> links = read.getWebViewLinks();
		// Links come back in the order they were added, which the index-based checks below rely
		// on.
		assertEquals(2, links.size());
		assertEquals("Workflow", links.get(0).getType());
		assertEquals(workflow.getStringValue(), links.get(0).getStringValue());
		assertEquals("ce-1", links.get(1).getConfigurationElementId());
		assertEquals("host", links.get(1).getConfigurationElementKey());
		// A link given a plain string value has no configuration element id after reading.
		assertNull(links.get(0).getConfigurationElementId());
	}
}
