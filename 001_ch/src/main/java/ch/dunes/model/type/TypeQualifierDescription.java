/*
 * Gathers the qualifier names and derived attributes declared for a type, and lets callers pull
 * derived lists apart from the other derived attributes. Names are kept in insertion order in a
 * Vector, which allows duplicates. Derived attributes are keyed by name in a Hashtable, so a later
 * entry with the same name replaces an earlier one. The two query methods each build a fresh
 * Vector by scanning the table values and keep or drop each entry depending on whether it is a
 * TypeDerivedList.
 */
package ch.dunes.model.type;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class TypeQualifierDescription {
    
    /**
     * Names of the type qualifiers
     */
    private Collection<String> qualifierNames;
    
    /**
     * Derived attributes
     */
    private Hashtable<String, TypeDerivedAttribute> derivedList;
    
    public TypeQualifierDescription () {
        qualifierNames = new Vector<String> ();
        derivedList = new Hashtable<String, TypeDerivedAttribute> ();
    }
    
    /**
     * Add type qualifier to the list.
     */
    public void addQualifierName (String name) {
        qualifierNames.add (name);
    }
    
    public void addTypeDerivedAttribute (TypeDerivedAttribute derived) {
        String name = derived.getName ();
        // Hashtable rejects null keys, so a derived attribute with a null name throws
        // NullPointerException here.
        derivedList.put(name, derived);
    }
    
    public Collection<String> getQualifierNames () {
        // Returns the field itself, so changes made by the caller alter this description.
        return qualifierNames;
    }

    public Collection<TypeDerivedList> getTypeDerivedLists () {
        // Entries come out in Hashtable iteration order, not in the order they were added.
        Vector<TypeDerivedList> result = new Vector<TypeDerivedList> ();
        Collection values = derivedList.values();
        Iterator iter = values.iterator ();
        
        // Search all derived list
        while (iter.hasNext ()) {
            TypeDerivedAttribute att = (TypeDerivedAttribute) iter.next();
            if (att instanceof TypeDerivedList) {
                result.add ((TypeDerivedList) att);
            }
        }
        
        return result;
    }

    /**
     * Returns all derived attribute for a certain type.
     */
    public Collection<TypeDerivedAttribute> getTypeDerivedAttributeWithType (String type) {
        
        Vector<TypeDerivedAttribute> result = new Vector<TypeDerivedAttribute> ();
        Collection values = derivedList.values();
        Iterator iter = values.iterator ();
        
        // Search all derived attribute to the same type
        while (iter.hasNext ()) {
            // A non-list attribute is kept when its type matches case-insensitively, or for any
            // attribute when type is null or "any". For example, "STRING" keeps an attribute typed
            // "string", and "Any" keeps them all.
            TypeDerivedAttribute att = (TypeDerivedAttribute) iter.next();
            
            // DERIVED LIST are not returned
            if (!(att instanceof TypeDerivedList)) {
                
                // Return to correct type
                if (att.getType().equalsIgnoreCase(type)) {
                    result.add (att);
                } else {
                    
                    // Null type equals to any
                    if (type == null) {
                        // equalsIgnoreCase(null) returns false, so a null type always falls
                        // through to this branch.
                        result.add(att);
                    } else {
                        if (type.equalsIgnoreCase("any")) {
                            result.add(att);
                        }
                    }
                    
                }
                
                
            }
        }
        
        return result;
    }
    
    public Collection<TypeDerivedAttribute> getTypeDerivedAttribute () {
        // This is the Hashtable's live values view, not a copy.
        return derivedList.values();
    }
    
}
