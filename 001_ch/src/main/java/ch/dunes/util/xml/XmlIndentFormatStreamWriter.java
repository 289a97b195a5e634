/*
 * Wraps another XML stream writer and adds line breaks and indentation. Each open element has a
 * flag word on a stack, innermost on top, recording whether it has received child elements and
 * whether it has received text. Start, empty, comment, instruction and DTD calls indent before
 * writing, unless the parent holds text. End tags go on their own line only for elements with
 * children and no text. All other calls pass straight through to the wrapped writer.
 */
package ch.dunes.util.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wraps an {@link XMLStreamWriter} and indents its output: every element starts on a new line,
 * indented by the given number of spaces per level, and an end tag gets its own line only when
 * its element holds child elements. No whitespace is ever added inside an element that holds
 * text or CDATA, so the text a reader gets back is the text written.
 */
public class XmlIndentFormatStreamWriter implements XMLStreamWriter {

	/**
	 * Receives both the delegated calls and the indentation whitespace.
	 */
	private final XMLStreamWriter m_writer;

	/**
	 * Spaces per nesting level; 0 still breaks lines but adds no spaces.
	 */
	private final int m_indent;

	/**
	 * True once anything was written, so the first element is not preceded by a line break.
	 */
	private boolean m_started = false;

	/**
	 * Bit flags combined in m_states; a value of 3 means mixed content (children and text).
	 */
	private static final int HAS_CHILDREN = 1;

	private static final int HAS_TEXT = 2;

	/**
	 * Per open element, innermost first: whether it holds child elements and whether it holds text.
	 */
	private final Deque<Integer> m_states = new ArrayDeque<Integer>();

	public XmlIndentFormatStreamWriter(XMLStreamWriter writer, int indent) {
		m_writer = writer;
		m_indent = indent;
	}

	/**
	 * Writes through m_writer directly, not this.writeCharacters, so the whitespace does not set
	 * HAS_TEXT on the open element. Example: depth 2, indent 4 writes "\n" plus 8 spaces. The very
	 * first call writes nothing and only sets m_started.
	 */
	private void newLine(int depth) throws XMLStreamException {
		if (m_started) {
			StringBuilder buffer = new StringBuilder("\n");
			for (int i = 0; i < depth * m_indent; i++) {
				buffer.append(' ');
			}
			m_writer.writeCharacters(buffer.toString());
		}
		m_started = true;
	}

	/**
	 * Places an element, comment or instruction: on its own line unless its parent holds text.
	 */
	private void beforeElement() throws XMLStreamException {
		// A top-level item goes to column 0.
		if (m_states.isEmpty()) {
			newLine(0);
		} else {
			// Integers on the deque cannot be changed in place, hence the pop and push. After the
			// pop, size() is the parent's depth, so the new item goes one level deeper.
			int state = m_states.pop();
			// Whitespace inside an element holding text would become part of that text.
			if ((state & HAS_TEXT) == 0) {
				newLine(m_states.size() + 1);
			}
			m_states.push(state | HAS_CHILDREN);
		}
	}

	/**
	 * The new element is pushed after its own placement, so it becomes the innermost element with
	 * no flags set yet.
	 */
	private void onStartElement() throws XMLStreamException {
		beforeElement();
		m_states.push(0);
	}

	/**
	 * Outside any element, only m_started is set.
	 */
	private void onText() {
		if (!m_states.isEmpty()) {
			m_states.push(m_states.pop() | HAS_TEXT);
		}
		m_started = true;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		onStartElement();
		m_writer.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		onStartElement();
		m_writer.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		onStartElement();
		m_writer.writeStartElement(prefix, localName, namespaceURI);
	}

	/**
	 * No state is pushed, because no writeEndElement call follows an empty element.
	 */
	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		beforeElement();
		m_writer.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		beforeElement();
		m_writer.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		beforeElement();
		m_writer.writeEmptyElement(localName);
	}

	/**
	 * Trace of <a><b>x</b></a> with indent 2: b sets HAS_CHILDREN on a and starts on "\n  ". x
	 * marks b HAS_TEXT, so </b> stays inline. a's state is exactly HAS_CHILDREN, so </a> goes on a
	 * new line at depth 0.
	 */
	@Override
	public void writeEndElement() throws XMLStreamException {
		// With no open element the state is taken as 0, so no line break is added.
		int state = m_states.isEmpty() ? 0 : m_states.pop();
		// The equality test (not a bit test) keeps end tags inline for mixed content (3) and for
		// elements with no content (0).
		if (state == HAS_CHILDREN) {
			newLine(m_states.size());
		}
		m_writer.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		// Ends the open elements one by one through this class, so their end tags are indented
		// too.
		while (!m_states.isEmpty()) {
			writeEndElement();
		}
		m_writer.writeEndDocument();
	}

	@Override
	public void close() throws XMLStreamException {
		m_writer.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		m_writer.flush();
	}

	/**
	 * Attributes still attach to the start tag, because indentation is written before the start
	 * tag and not after it.
	 */
	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		m_writer.writeAttribute(localName, value);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		m_writer.writeAttribute(prefix, namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		m_writer.writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		m_writer.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		m_writer.writeDefaultNamespace(namespaceURI);
	}

	/**
	 * Comments and instructions are placed like child elements and also set HAS_CHILDREN on the
	 * parent.
	 */
	@Override
	public void writeComment(String data) throws XMLStreamException {
		beforeElement();
		m_writer.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		beforeElement();
		m_writer.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		beforeElement();
		m_writer.writeProcessingInstruction(target, data);
	}

	/**
	 * CDATA counts as text, so no whitespace is added inside its element.
	 */
	@Override
	public void writeCData(String data) throws XMLStreamException {
		onText();
		m_writer.writeCData(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		beforeElement();
		m_writer.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		onText();
		m_writer.writeEntityRef(name);
	}

	/**
	 * Setting m_started makes the first element begin on a new line after the declaration.
	 */
	@Override
	public void writeStartDocument() throws XMLStreamException {
		m_writer.writeStartDocument();
		m_started = true;
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		m_writer.writeStartDocument(version);
		m_started = true;
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		m_writer.writeStartDocument(encoding, version);
		m_started = true;
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		onText();
		m_writer.writeCharacters(text);
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		onText();
		m_writer.writeCharacters(text, start, len);
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return m_writer.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		m_writer.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		m_writer.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		m_writer.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return m_writer.getNamespaceContext();
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return m_writer.getProperty(name);
	}
}
