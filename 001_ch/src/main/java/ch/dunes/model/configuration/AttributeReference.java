/*
 * Holds a reference to an attribute by name and type, together with the id and name of the
 * configuration that owns it. It can also be built from an id alone, and then all four fields are
 * null.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.dunes.DunesObject;

@SuppressWarnings("serial")
public class AttributeReference extends DunesObject {
    private final String name;
    private final String type;
    private final String configurationId;
    private final String configurationName;

    /**
     * All fields stay null here, so getName and the other getters return null.
     */
    public AttributeReference(String id) {
        super(id);
        this.name = null;
        this.type = null;
        this.configurationId = null;
        this.configurationName = null;
    }

    /**
     * Nulls go to the parent's two-argument constructor, and the values exist only in this class's
     * fields.
     */
    public AttributeReference(String name, String type, String configurationId, String configurationName) {
        super(null, null);
        this.name = name;
        this.type = type;
        this.configurationId = configurationId;
        this.configurationName = configurationName;
    }

    /**
     * This returns the local name field rather than any name kept by the parent.
     */
    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    @Override
    public String getDunesObjectName() {
        return "AttributeReference";
    }
}
