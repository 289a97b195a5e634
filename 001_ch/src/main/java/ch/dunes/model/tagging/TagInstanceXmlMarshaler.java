/*
 * Converts lists of tag instances to and from a small XML document: a root "tags" element holding
 * one empty "tag" element per instance, with a name attribute, an optional value attribute and a
 * global attribute. write streams elements through the shared StAX output factory into a byte
 * buffer, then decodes that buffer into a string. read parses with a fresh input factory and
 * builds one instance from each "tag" start element it meets. Parse and write errors come back as
 * unchecked exceptions.
 */
package ch.dunes.model.tagging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;

public class TagInstanceXmlMarshaler implements
		ITagInstanceMarshaler {

	private static final String TAGS_ELEMENT="tags";
	private static final String TAG_ELEMENT="tag";
	private static final String TAG_NAME_ATT="name";
	private static final String TAG_VALUE_ATT="value";
	private static final String TAG_IS_GLOBA_ATT="global";
	
	/**
	 * One encoding serves the XML declaration, the writer and the buffer decoding, so the declared
	 * charset matches the bytes that are turned back into the returned string.
	 */
	private String ENCODING="UTF-8";
	
	private XMLOutputFactory output;

	public TagInstanceXmlMarshaler() {
		super();
		output = XMLOutputFactory.newInstance();
	}

	

	@Override
	public String write(List<TagInstance> tags) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try {
		XMLStreamWriter writer = output.createXMLStreamWriter(baos,ENCODING); 
		writer.writeStartDocument(ENCODING, "1.0");
		writer.writeStartElement(TAGS_ELEMENT);
		for(TagInstance tag:tags){
			writeTagInstance(writer,tag);
		}
		writer.writeEndElement();//tags
		// The writer may buffer output, so flushing before reading the byte stream keeps the last
		// elements from being lost.
		writer.flush();
		String data=baos.toString(ENCODING);
		return data;
		} catch (XMLStreamException e) {
			throw new RuntimeException("Error found while exporting tags as xml. ",e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error found while exporting tags as xml. ",e);
		}
	}



	@Override
	public List<TagInstance> read(String input) {
		List<TagInstance> tags=new ArrayList<>();
		XMLInputFactory f = XMLInputFactory.newInstance();
		// no DTDs or external entities are needed for tag data
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		InputStream is=IOUtils.toInputStream(input, Charset.forName(ENCODING));
		try {
			XMLEventReader reader = f.createXMLEventReader(is);
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
					StartElement start = event.asStartElement();
					// Elements are matched by local name only, and nesting is not checked, so a
					// "tag" element at any depth or with any namespace prefix is read.
					if (start.getName().getLocalPart().equals(TAG_ELEMENT)) {
						String tagName = getAttValueOrFail(start,new QName(
								TAG_NAME_ATT));
						TagInstance.Builder builder = new TagInstance.Builder(
								tagName);
						// A missing value attribute stays null, and a missing global attribute
						// gives false because parseBoolean(null) is false; "TRUE" in any letter
						// case gives true.
						builder.value(
										getAttValue(start,new QName(TAG_VALUE_ATT)))
										.global(
												Boolean.parseBoolean(getAttValue(start,new QName(TAG_IS_GLOBA_ATT))));
						tags.add(builder.build());
					}
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			throw new RuntimeException("Unable to read tag data.",e);
		} 
		finally{
			// Runs on both success and failure, so the byte stream is released even when parsing
			// throws.
			IOUtils.closeQuietly(is);
		}
		return tags;
	}

	
	private String getAttValueOrFail(StartElement element,QName attName){
		Attribute att=element.getAttributeByName(attName);
		// This exception is not caught in read, so one nameless tag element aborts the whole read
		// with no partial list.
		if(att==null)
			throw new IllegalArgumentException("Required attrbiute name"+
												"can not be found.");
		return att.getValue();
	}
	
	private String getAttValue(StartElement element,QName attName){
		Attribute att=element.getAttributeByName(attName);
		if(att==null)
			return null;
		else
			return att.getValue();
	}
	
	private void writeTagInstance(XMLStreamWriter writer,TagInstance tag)
		throws XMLStreamException 	{
		writer.writeStartElement(TAG_ELEMENT);
		writer.writeAttribute(TAG_NAME_ATT,tag.getTag().getName());
		// The attribute is omitted for a null value, so read returns null for it again, while an
		// empty string still round-trips as an empty string.
		if(tag.getValue()!=null)
			writer.writeAttribute(TAG_VALUE_ATT,tag.getValue());
		// The flag is taken from the tag's definition rather than from the instance itself.
		writer.writeAttribute(TAG_IS_GLOBA_ATT,Boolean.toString(tag.getTag().isGlobal()));
		writer.writeEndElement();
	}

}
