package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * A typedescription is a collection of relations, containing
 * the name of the relation and the type of related object.
 */
public class SDKTypeDescription implements Serializable{

	/**
	 * Changing this value breaks deserialization of instances written with the current one.
	 */
	private static final long serialVersionUID = 5L;
	private String type, description, kind, displayName;
    private SDKTypeRelation[] relations;
    private boolean inInventory;
    private String idPropertyName;
    private SDKInventoryTab[] inventoryTabs;
    /**
     * Descriptions are visible unless setHidden(true) is called.
     */
    private boolean hidden = false;

    /**
     * return the description for this fType
     * @return a String containing the description of this type
     */
    public String getDescription() {
        return description;
    }

    /**
     * setDescription.
     * @param description the description.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * return type of object
     * @return a String containing the kind of this type
     */
    public String getKind() {
        return kind;
    }

    /**
     * setKind.
     * @param kind the kind.
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * return the textname of this fType
     * @return a String containing the name of this type
     */
    public String getType() {
        return type;
    }

    /**
     * setType.
     * @param type the name of the type.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * getDisplayName.
     * @return the displayName for this type.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * setDisplayName.
     * @param displayName the name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Set the list of relations .
     * @param list of type relations.
     */
    public void setTypeRelation(SDKTypeRelation[] list){
        relations = list;
    }
    
    /**
     * getTypeRelation.
     * @return the array describing typeRelation.
     */
    public SDKTypeRelation[] getTypeRelation(){
    	return relations;
    }

    /**
     * isInInventory.
     */
    public boolean isInInventory() {
        return inInventory;
    }

    /**
     * setInInventory.
     * @param inInventory if this type is shown in the inventory.
     */
    public void setInInventory(boolean inInventory) {
        this.inInventory = inInventory;
    }

    /**
     * getIdPropertyName.
     */
    public String getIdPropertyName() {
        return idPropertyName;
    }

    /**
     * setIdPropertyName.
     * @param idPropertyName the name of the id property.
     */
    public void setIdPropertyName(String idPropertyName) {
        this.idPropertyName = idPropertyName;
    }

    /**
     * getInventoryTabs.
     */
    public SDKInventoryTab[] getInventoryTabs() {
        return inventoryTabs;
    }

    /**a list of tab for this typedescription
     * @param inventoryTabs - a list of SDKInventoryTab object
     */
    public void setInventoryTabs(SDKInventoryTab[] inventoryTabs) {
        this.inventoryTabs = inventoryTabs;
    }
    
    /**
     * setHidden.
     * @param value if this object is hidden.
     */
    public void setHidden(boolean value){
    	this.hidden = value;
    }
    
    /**
     * isHidden.
     */
    public boolean isHidden(){
    	return this.hidden;
    }
    
    /**
     * isToManyRelation
     * @param relationName - relationName
     * @return relation direction - true = many relation.
     */
    public boolean isToManyRelation(String relationName) {
    	// Relations are compared with equals, so a null name never matches; a null relations array
    	// or a null relation name in it throws NullPointerException.
    	SDKTypeRelation[] typeRelations = getTypeRelation();
    	for (SDKTypeRelation rel : typeRelations) {
    		String relName = rel.getRelationName(); 
    		if (relName.equals(relationName)) { 				// findit !
    			// A related type starting with "[" marks an array type, so only such relations
    			// count as to-many.
    			if (rel.getType().startsWith("[")) return true; // to many
    			return false;									// one to one
    		}
    	}
    	// A name that matches no relation falls through to true, so callers keep the whole list
    	// rather than a single element.
    	return true; // unknown relation: treated as to-many
    }


    /**
     * Matching ignores case, so "vm" accepts a description whose type is "VM"; a null type here
     * throws NullPointerException.
     */
    public boolean acceptsType(String sdkType) {
        return getType().equalsIgnoreCase(sdkType);
    }
    
}
