/*
 * Holds the XML documentation strings that SessionManager.loadDocumentation appends, one per
 * module, through the getter.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import java.util.ArrayList;
import java.util.List;

public class Documentation {

    private List<String> xmlDocumentation = new ArrayList<>();

    public List<String> getXmlDocumentation() {
        return xmlDocumentation;
    }

    public void setXmlDocumentation(List<String> xmlDocumentation) {
        this.xmlDocumentation = xmlDocumentation;
    }
}
