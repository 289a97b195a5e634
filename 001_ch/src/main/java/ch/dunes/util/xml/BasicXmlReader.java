package ch.dunes.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX readers of the model. A subclass handles each element by its qualified name in
 * {@link #processStartElement} and {@link #processEndElement}, and collects text by overriding
 * {@link #characters(char[], int, int)}.
 * <p>
 * The parse methods do not throw: a failure is logged, kept for {@link #getError()} and reported
 * by a result of -1 (0 when the document was read to its end). What the subclass collected before
 * the failure stays in place.
 */
public abstract class BasicXmlReader extends DefaultHandler {

	private static final Logger log = LoggerFactory.getLogger(BasicXmlReader.class);

	/**
	 * The failure of the last parse, or null when it succeeded.
	 */
	private Exception m_error = null;

	protected abstract void processStartElement(String elm, Attributes att) throws SAXException;

	protected abstract void processEndElement(String elm) throws SAXException;

	/**
	 * Called when a document starts, before its first element.
	 */
	protected abstract void preProcessDocument() throws SAXException;

	/**
	 * Called when a document has been read to its end.
	 */
	protected abstract void postProcessDocument() throws SAXException;

	@Override
	public void startDocument() throws SAXException {
		preProcessDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		postProcessDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		processStartElement(qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		processEndElement(qName);
	}

	/**
	 * Parses an XML document held in a string; an encoding declared in it is not used.
	 */
	public int parseWithContent(String content) {
		return parse(() -> new InputSource(new StringReader(content)));
	}

	/**
	 * Parses the XML file at the given path.
	 */
	public int parseWithPath(String path) {
		return parse(() -> new InputSource(new File(path).toURI().toString()));
	}

	/**
	 * Parses a resource found through the class of this reader, e.g. "/ch/dunes/x/File.xml".
	 */
	public int parseWithResource(String resource) {
		return parse(() -> {
			InputStream in = getClass().getResourceAsStream(resource);
			if (in == null) {
				throw new FileNotFoundException("Resource not found : " + resource);
			}
			return new InputSource(in);
		});
	}

	/**
	 * Parses a stream read in the given encoding. The stream is left open.
	 */
	public int parseFromInputStream(InputStream in, String encoding) {
		return parse(() -> {
			InputSource source = new InputSource(in);
			source.setEncoding(encoding);
			return source;
		});
	}

	/**
	 * Same as {@link #parseFromInputStream(InputStream, String)}.
	 */
	public int loadByStream(InputStream in, String encoding) {
		return parseFromInputStream(in, encoding);
	}

	/**
	 * @return the failure of the last parse, or null when it succeeded
	 */
	public Exception getError() {
		return m_error;
	}

	private interface SourceOpener {
		InputSource open() throws Exception;
	}

	private int parse(SourceOpener opener) {
		m_error = null;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(opener.open(), this);
			return 0;
		} catch (Exception e) {
			m_error = e;
			log.warn("Unable to parse XML document with " + getClass().getName() + " : " + e);
			log.debug("Unable to parse XML document", e);
			return -1;
		}
	}
}
