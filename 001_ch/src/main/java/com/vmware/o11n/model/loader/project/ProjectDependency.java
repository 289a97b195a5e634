/*
 * Holds one project dependency, a type (project or file) and a location string. These are read
 * from or written to a dependency element, whose type attribute and text content carry the two
 * values.
 */
package com.vmware.o11n.model.loader.project;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class ProjectDependency {

    public static enum Type {
        project, file
    }

    private Type type;

    private String location;

    public ProjectDependency(Element element) throws DOMException {
        String t = element.getAttribute("type");
        // valueOf is case-sensitive and throws IllegalArgumentException for any value other than
        // project or file.
        this.type = Type.valueOf(t);
        this.location = element.getTextContent();
    }

    public ProjectDependency(Type type, String location) {
        this.type = type;
        this.location = location;
    }

    /**
     * @return the location
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }

    public void fillElement(Element element) {
        element.setAttribute("type", type.name());
        element.setTextContent(location);

    }

}
