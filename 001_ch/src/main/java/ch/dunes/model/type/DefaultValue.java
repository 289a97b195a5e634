/*
 * Holds a default value as a static or dynamic kind, an object type name and a content string, and
 * converts it to and from a text form "S|type|value" or "D|type|value". The string constructor
 * accepts that form and also plain strings, which become a "string" value; toStringValue always
 * writes the three-part form. A plain "${x}" thus comes back as "D|string|x".
 */
package ch.dunes.model.type;

import java.io.Serializable;

public class DefaultValue implements Serializable
{
    //---------------------------------------------------------------------------
    //		Constants
    //---------------------------------------------------------------------------
    public static final String TYPE_VALUE = "__DefaultValue";
    public static final long serialVersionUID = 1;
    private static final char STATIC = 'S';
    private static final char DYNAMIC = 'D';
    public static final int TYPE_STATIC = 0;
    public static final int TYPE_DYNAMIC = 1;
    
    public static final char DELIMITER = '|';
    private int type;
    private String staticType;
    private String contentValue;

    //---------------------------------------------------------------------------
    //		Constructors
    //---------------------------------------------------------------------------
    
    public DefaultValue()
    {
    }
    
    public DefaultValue(int type, String objectType, String value)
    {
        this.type = type;
        staticType = objectType;
        contentValue = value;
    }

    /**
     *  Default values
     *  S|className|value : static value
     *  D|className|value : dynamic value
     *  any other string is a string value, dynamic if it starts with "${"
     */
    public DefaultValue(String totalString)
    {
        // Detection of the three-part form relies on the delimiter sitting at index 1, right after
        // the single kind character.
        int i = totalString.indexOf(DELIMITER);
        if (i !=1) {
            // A plain string is dynamic only when it starts with "${"; the substring drops those
            // two characters and the last one, so "${user}" yields content "user" and "hello"
            // stays static with content "hello".
            if (totalString.startsWith("${")) {
                type = TYPE_DYNAMIC;
                staticType = "string";
                contentValue = totalString.substring(2, totalString.length() - 1);
            } else {
                type = TYPE_STATIC;
                staticType = "string";
                contentValue = totalString;
            }
            return;
        }
        if (totalString != null && totalString.length() > 1)
        {
            // Only a leading 'D' selects dynamic; any other kind character, not just 'S', is
            // treated as static.
            if (totalString.charAt(0) == 'D')
            {
                type = TYPE_DYNAMIC;
            }
            else
            {
                type = TYPE_STATIC;
            }
            // The search starts at index 2, past the kind character and first delimiter, to find
            // the delimiter that ends the type name; "D|int|42" gives type "int".
            i = totalString.indexOf(DELIMITER,2);
            if ( i == -1) {
                throw new IllegalArgumentException("Not a valide String, missing object type delimiter :" + DELIMITER );
            }
            staticType = totalString.substring(2,i);
            if ( totalString.length() > i ) {
                // Content is everything after the second delimiter, so "S|int|" gives an empty
                // string and "S|int|a|b" keeps "a|b" whole.
                contentValue = totalString.substring(i + 1);
            } else { 
                contentValue = null;
            }
        }
        else
        {
            
            type = TYPE_DYNAMIC;
            contentValue = null;
        }
    }

    //---------------------------------------------------------------------------
    //		Object implementation
    //---------------------------------------------------------------------------

    public String toString()
    {
        return "DefaultValue[" + toStringValue() + "]";
    }

    public int getType()
    {
        return type;
    }
    public String getStaticType() {
        return staticType;
    }
    
  
    public String getContentValue()
    {
        return contentValue;
    }

    /**
     * A null type name or content is written as the text "null", which the parser would later read
     * back as that literal string.
     */
    public String toStringValue()
    {
        if (type == TYPE_DYNAMIC)
        {
            return DYNAMIC + ""+ DELIMITER + staticType + DELIMITER + contentValue;
        }
        else
        {
            return STATIC + "" + DELIMITER +  staticType + DELIMITER +contentValue;
        }
    }
    
    /**
     * @param contentValue The contentValue to set.
     * @uml.property name="contentValue"
     */
    public void setContentValue(String contentValue) {
        this.contentValue = contentValue;
    }

    /**
     * @param staticType The staticType to set.
     * @uml.property name="staticType"
     */
    public void setStaticType(String staticType) {
        this.staticType = staticType;
    }

    /**
     * @param type The type to set.
     * @uml.property name="type"
     */
    public void setType(int type) {
        this.type = type;
    }
}
