/*
 * Keeps one shared registry of type qualifiers keyed by name. The registry is filled once, during
 * class initialization, from an XML resource read by XmlTypeQualifierFactoryReader. Registration
 * keeps the first qualifier seen for a name and logs a warning for later duplicates. Lookup
 * returns null for a null or unknown name.
 */
package ch.dunes.model.type;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.jboss.logging.Logger;

/**
 * Type qualifier factory.
 */
public class TypeQualifierFactory {
    protected static Logger log = Logger.getLogger(TypeQualifierFactory.class);
    
    /**
     * Registered qualifiers by name.
     */      
    private Hashtable<String, TypeQualifier> qualifierTable;
    
    /**
     * The default shared factory.
     */
    private static TypeQualifierFactory _shared;

    static {
        // Static initializers run in textual order, so log is already set when loadFactory logs
        // through addTypeQualifier.
        _shared = new TypeQualifierFactory ();
        _shared.loadFactory ();
    }

    public static TypeQualifierFactory getDefaultFactory () {
        return _shared;
    }

    private TypeQualifierFactory () {
        qualifierTable = new Hashtable<String, TypeQualifier> ();
    }

    /**
     * Load type qualifiers from the XML resource.
     */
    private void loadFactory () {
        XmlTypeQualifierFactoryReader reader = new XmlTypeQualifierFactoryReader ();
        // The resource path is absolute, so it is resolved from the classpath root.
        reader.parseWithResource("/ch/dunes/model/type/qualifier/TypeQualifiers.xml");
        
        Collection<TypeQualifier> elements = reader.getTypeQualifiers();
        Iterator<TypeQualifier> iter = elements.iterator();
        
        while (iter.hasNext()) {
            addTypeQualifier (iter.next());
        }
    }
    
    /**
     * Add type qualifier to factory.
     */
    public void addTypeQualifier (TypeQualifier qualifier) {
        String name = qualifier.getName();
        
        // The first registration wins, and a duplicate is only logged, never stored.
        if (qualifierTable.get(name) != null ) {
            log.warn("TypeQualifier with name already exists : " + name);
        } else {
            log.debug("TypeQualifier added : " + name);
            qualifierTable.put(name, qualifier);
        }
    }
    
    public TypeQualifier getTypeQualifier (String name) {
        // Hashtable.get throws on a null key, so a null name is answered with null first.
        if (name == null) {
            return null;
        } else {
            return qualifierTable.get(name);
        }
    }


    public static void main (String args[]) {
        
        getDefaultFactory();
        
    }
}
