/*
 * Writes a presentation tree as XML through a StAX writer. A "presentation" root holds the
 * description, then the qualifier values, which write themselves, then one element per child.
 * Groups become "p-group" or "p-step" with title, description, qualifiers and nested children;
 * parameters become "p-param" with a name attribute. Every XMLStreamException is rethrown as
 * XmlModelWriterException. The String overload builds the writer over a StringWriter and returns
 * the text.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.NullSafeXmlStreamWriter;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.XmlIndentFormatStreamWriter;

import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlPresentationWriter {

    @SuppressWarnings("unused")
    private static Logger log = LoggerFactory.getLogger(XmlPresentationWriter.class);

    /**
     * A null presentation gives an empty presentation element. No document start or end is
     * written, and the writer is flushed but not closed.
     */
    public void writePresentation(Presentation pres, XMLStreamWriter writer) {
        try {
            writer.writeStartElement("presentation");
            if (pres != null) {

                // DESCRIPTION of Complete presentation
                appendDescription(writer, pres.getDescription());

                // TQVALUES of Complete presentation
                Collection<TypeQualifierValue> qualifierValues = pres.getTypeQualifierValues();
                if (qualifierValues != null) {
                    for (TypeQualifierValue value : qualifierValues) {
                        value.appendXml(writer);
                    }
                }

                // every presentation element appends itself
                List<PresentationElement> list = pres.getElements();
                if (list != null) {
                    for (PresentationElement element : list) {
                        appendPresentationElement(writer, element);
                    }
                }
            }

            writer.writeEndElement();
            writer.flush();

        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
    }

    /**
     * Wraps the StringWriter first in the null-safe writer and then in the indenting writer. The
     * buffer is read only after the flush.
     */
    public String writePresentation(Presentation pres) {
        StringWriter bos = new StringWriter();

        try {
            XMLStreamWriter xmlStremWriter = new XmlIndentFormatStreamWriter(
                    NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(bos), 2);

            writePresentation(pres, xmlStremWriter);
            xmlStremWriter.flush();

        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }

        return bos.toString();
    }

    /**
     * Element types other than group and parameter write nothing.
     */
    private void appendPresentationElement(XMLStreamWriter xmlStremWriter, PresentationElement pe) {
        try {
            if (pe instanceof PresentationGroup) {
                PresentationGroup pg = (PresentationGroup) pe;

                String elementTag = "p-group";

                // The step test sits inside the group branch because a step is a group and is
                // written the same way, apart from its tag.
                if (pg instanceof PresentationStep) {
                    elementTag = "p-step";
                }
                xmlStremWriter.writeStartElement(elementTag);

                // Title, description and qualifiers come before the children, so the order inside
                // a group element is fixed.
                appendTitle(xmlStremWriter, pg.getTitle());
                // and Description
                appendDescription(xmlStremWriter, pg.getDescription());

                // Qualifiers
                Collection<TypeQualifierValue> qualifierValues = pe.getTypeQualifierValues();

                for (TypeQualifierValue value : qualifierValues) {
                    value.appendXml(xmlStremWriter);
                }

                // Sub Elements
                List<PresentationElement> list = pg.getElements();
                if (list != null) {
                    for (PresentationElement element : list) {
                        appendPresentationElement(xmlStremWriter, element);
                    }
                }

                xmlStremWriter.writeEndElement();
            } else if (pe instanceof PresentationParameter) {
                PresentationParameter pp = (PresentationParameter) pe;
                xmlStremWriter.writeStartElement("p-param");
                // Parameters carry no title; the name attribute is the bound parameter name.
                xmlStremWriter.writeAttribute("name", ((PresentationParameter) pe).getParameterName());
                // Description
                appendDescription(xmlStremWriter, pe.getDescription());
                // Qualifiers
                Collection<TypeQualifierValue> list = pp.getTypeQualifierValues();
                for (TypeQualifierValue value : list) {
                    value.appendXml(xmlStremWriter);
                }
                xmlStremWriter.writeEndElement();
            }
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
    }

    /**
     * Null or empty text writes no element, so both look the same as an absent description. CDATA
     * keeps markup characters in the text as they are.
     */
    private static void appendDescription(XMLStreamWriter xmlStremWriter, String text) {
        if (text != null && text.length() > 0) {
            try {
                xmlStremWriter.writeStartElement("desc");
                xmlStremWriter.writeCData(text);
                xmlStremWriter.writeEndElement();
            } catch (XMLStreamException e) {
                throw new XmlModelWriterException("Error found while serializing object.", e);
            }
        }
    }

    /**
     * Same rule as appendDescription, for the "title" element.
     */
    private static void appendTitle(XMLStreamWriter xmlStremWriter, String text) {
        if (text != null && text.length() > 0) {
            try {
                xmlStremWriter.writeStartElement("title");
                xmlStremWriter.writeCData(text);
                xmlStremWriter.writeEndElement();
            } catch (XMLStreamException e) {
                throw new XmlModelWriterException("Error found while serializing object.", e);
            }
        }
    }

}
