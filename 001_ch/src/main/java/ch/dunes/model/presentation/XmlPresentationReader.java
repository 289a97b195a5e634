package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The Class XmlPresentationReader.
 */
public class XmlPresentationReader extends BasicXmlReader {

	/** The m_reading buffer. */
	private StringBuffer m_readingBuffer;
	
	
	/** The root presentation. */
	private Presentation rootPresentation;
	
	/** The m_current element. */
	private PresentationElement currentElement;
	
	/** The m_current group. */
	private PresentationGroup currentGroup;
	
	
	/** The presentation stack. */
	private List<PresentationGroup> presentationStack = new Vector<PresentationGroup>();
	
	/** The qualifier value currently being read. */
	private TypeQualifierValue currentQualifierValue;
	
	/** The m_state. */
	private int state = STATE_IDLE;	
	
	/** The Constant STATE_PARSING. */
	public static final int STATE_PARSING = 1;
	
	 /** The Constant STATE_IDLE. */
 	public static final int STATE_IDLE = 0;
		
	/** The Constant STATE_FINISHED. */
	public static final int STATE_FINISHED = 2;
	
	
	/**
	 * The given presentation is both the root and the first current group, so top-level elements
	 * are added straight to it and nothing is pushed for it.
	 */
	public XmlPresentationReader(Presentation p) {
		super();
		currentGroup=p;
		rootPresentation=p;
		currentElement=p;
	}
		
	/**
	 * The stack holds the enclosing groups of the group being read; the list end is the top.
	 */
	private void pushStack(PresentationGroup group) {
		presentationStack.add(group);
	}
	
	/**
	 * Throws if empty, which happens on an unmatched p-group or p-step end tag.
	 */
	private PresentationGroup popStack() {
		return presentationStack.remove(presentationStack.size()-1);
	}
	
	private PresentationGroup getLastStack() {
		return presentationStack.get(presentationStack.size()-1);
	}

	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processStartElement(java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void processStartElement(String elm, Attributes att)
			throws SAXException {
		if (elm.equals("p-param")) {
			// start new p-param
			currentElement=new PresentationParameter();
			((PresentationParameter)currentElement).setParameterName(att.getValue("name"));
		} else if (elm.equals("p-group")) {
			// The parent is saved before switching, so the matching end tag can attach this group
			// to it.
			currentElement=new PresentationGroup();
			pushStack(currentGroup);
			currentGroup=((PresentationGroup)currentElement);
		} else if (elm.equals("p-step")) {
			// A step is read like a group, with the same push and attach on close.
			currentElement=new PresentationStep();
			pushStack(currentGroup);
			currentGroup=((PresentationGroup)currentElement);
		} else if (elm.equals("presentation")) {
			state=STATE_PARSING;
		} else if (elm.equals("desc")) {
			m_readingBuffer=new StringBuffer();
		} else if (elm.equals("title")) {
			m_readingBuffer=new StringBuffer();
		} else if (elm.equals("p-qual")) {
			// The name attribute is read on its own and then also stored again as a property with
			// every other attribute.
			String name=att.getValue("name");
			currentQualifierValue=new TypeQualifierValue(name);
			for (int i=0;i<att.getLength();i++) {
				String key=att.getQName(i);
				String val=att.getValue(i);
				currentQualifierValue.setProperty(key, val);
			}
		}else {
			// Any unknown tag is handed to the current qualifier value, so it must appear inside
			// p-qual; elsewhere the field is null and this fails.
			currentQualifierValue.processStartElement(elm, att);
		}
	}

	
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processEndElement(java.lang.String)
	 */
	@Override
	public void processEndElement(String elm) throws SAXException {
		if (elm.equals("p-param")) {
			currentGroup.addElement(currentElement);
			currentElement=null;
		} else if (elm.equals("p-group")) {
			// Restores the enclosing group; the finished group is only added to its parent here,
			// at close time.
			PresentationGroup parentGroup = popStack();
			parentGroup.addElement(currentGroup);
			currentGroup=parentGroup;
			currentElement=null;
		} else if (elm.equals("p-step")) {
			PresentationGroup parentGroup = popStack();
			parentGroup.addElement(currentGroup);
			currentGroup=parentGroup;
			currentElement=null;
		} else if (elm.equals("presentation")) {
			state=STATE_FINISHED;
		} else if (elm.equals("desc")) {
			// A desc goes to the element currently open; after a p-param, p-group or p-step closes
			// the current element is null, so a desc placed after a child has ended fails.
			currentElement.setDescription(m_readingBuffer.toString());
			m_readingBuffer=null;
		} else if (elm.equals("title")) {
			// Titles are kept only for groups and steps; a title inside a p-param is read and
			// dropped.
			if (currentElement instanceof PresentationGroup) {
				((PresentationGroup)currentElement).setTitle(m_readingBuffer.toString());					
			}			
			m_readingBuffer=null;
		} else if (elm.equals("p-qual")) {
			// A qualifier read while no element is current, for instance after a child closed, is
			// discarded.
			if (currentElement!=null) {
				currentElement.addTypeQualifierValue(currentQualifierValue);
			}
			currentQualifierValue=null;
		}  else {
			currentQualifierValue.processEndElement(elm);
		}
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.util.xml.BasicXmlReader#postProcessDocument()
	 */
	@Override
	protected void postProcessDocument() throws SAXException {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.util.xml.BasicXmlReader#preProcessDocument()
	 */
	@Override
	protected void preProcessDocument() throws SAXException {
		// do nothing
	}

	
	/**
	 * Method characters will be invoked when new characters are parsed.
	 *
	 * @param chars the chars
	 * @param start the start
	 * @param length the length
	 * @throws SAXException the SAX exception
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] chars, int start, int length)
		throws SAXException {
		// Both receivers may get the same text; the qualifier value is fed first.
		if (currentQualifierValue!=null) {
			currentQualifierValue.characters(chars, start, length);			
		}
		if (m_readingBuffer!=null) {
			m_readingBuffer.append(chars, start, length);
			return;
		}
	}

	
	/**
	 * Gets the presentation.
	 *
	 * @return the presentation
	 */
	public Presentation getPresentation() {
		return rootPresentation;
	}

	/**
	 * Checks for finished.
	 *
	 * @return true, if successful
	 */
	public boolean hasFinished() {
		// True only once the closing presentation tag has been seen.
		return state==STATE_FINISHED;
	}

}
