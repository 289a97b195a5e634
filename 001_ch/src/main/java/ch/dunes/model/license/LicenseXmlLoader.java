/*
 * SAX handler that captures the text of four elements: url, administrator-username,
 * administrator-password and vc-license. A start tag opens a buffer, character data is appended
 * while it is open, and the matching end tag stores the text in a public field and closes the
 * buffer. preProcessDocument resets the fields to empty strings and false, so an element that is
 * missing from the document leaves that default.
 */
package ch.dunes.model.license;

import ch.dunes.util.xml.BasicXmlReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LicenseXmlLoader extends BasicXmlReader {

    /**
     * Non-null only between a tracked start tag and its end tag, so text elsewhere in the document
     * is ignored.
     */
    private StringBuffer buffer;
    public boolean vcLicense;
    public String username;
    public String password;
    public String url;

    public LicenseXmlLoader() {
    }

    @Override
    protected void processStartElement(final String qName, final Attributes attributes) throws SAXException {
        if ("url".equals(qName)) {
            // A nested tracked element would replace the buffer, dropping text collected for the
            // outer one.
            this.startBuffer();
        } else if ("administrator-username".equals(qName)) {
            this.startBuffer();
        } else if ("administrator-password".equals(qName)) {
            this.startBuffer();
        } else if ("vc-license".equals(qName)) {
            this.startBuffer();
        }
    }

    @Override
    protected void processEndElement(final String qName) throws SAXException {
        if ("url".equals(qName)) {
            this.url = this.endBuffer();
        } else if ("administrator-username".equals(qName)) {
            this.username = this.endBuffer();
        } else if ("administrator-password".equals(qName)) {
            this.password = this.endBuffer();
        } else if ("vc-license".equals(qName)) {
            // Boolean parsing is case-insensitive but exact, so "TRUE" gives true while " true "
            // with surrounding whitespace gives false.
            this.vcLicense = new Boolean(this.endBuffer());
        }
    }

    @Override
    protected void postProcessDocument() throws SAXException {
    }

    @Override
    protected void preProcessDocument() throws SAXException {
        this.username = "";
        this.password = "";
        this.url = "";
        this.vcLicense = false;
    }

    // --------------------------------------------------------
    private void startBuffer() {
        this.buffer = new StringBuffer();
    }

    /**
     * An end tag without an active buffer yields an empty string instead of null.
     */
    private String endBuffer() {
        if (this.buffer != null) {
            String ret = this.buffer.toString();
            this.buffer = null;
            return ret;
        } else {
            return "";
        }
    }

    /**
     * Collects the character data of the element currently being buffered.
     * 
     * @param ch The characters.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the character array.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        if (this.buffer != null) {
            this.buffer.append(ch, start, length);
        }
    }

    // --------------------------------------------------------
    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public boolean isVcLicense() {
        return this.vcLicense;
    }

    public void setVcLicense(final boolean vcLicense) {
        this.vcLicense = vcLicense;
    }

}
