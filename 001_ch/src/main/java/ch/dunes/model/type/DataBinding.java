/*
 * Holds a source parameter name and a query string, and converts them to and from one text form in
 * which the two are joined by the '|' delimiter. The string constructor parses that form and
 * toStringValue produces it, so they round-trip as long as the parameter name itself contains no
 * '|'. toDisplayValue gives a readable "name -> query" form instead.
 */
package ch.dunes.model.type;

import java.io.Serializable;

public class DataBinding implements Serializable
{
    //---------------------------------------------------------------------------
    //		Constants
    //---------------------------------------------------------------------------
    public static final String TYPE_VALUE = "__DataBinding";
    public static final long serialVersionUID = 1;

    public static final char DELIMITER = '|';
    
    private String sourceParameterName;
    private String ognlQuery;


    /**
     * @return the ognlQuery
     */
    public String getOgnlQuery() {
        return ognlQuery;
    }

    /**
     * @param ognlQuery the ognlQuery to set
     */
    public void setOgnlQuery(String ognlQuery) {
        this.ognlQuery = ognlQuery;
    }
    

    /**
     * @return the sourceParameterName
     */
    public String getSourceParameterName() {
        return sourceParameterName;
    }

    /**
     * @param sourceParameterName the sourceParameterName to set
     */
    public void setSourceParameterName(String sourceParameterName) {
        this.sourceParameterName = sourceParameterName;
    }

    public DataBinding() {
    }
    
    public DataBinding(String source, String query) {
        sourceParameterName = source;
        ognlQuery = query;
        
    }
    
    /**
     * Splits at the first '|' only, so the query may itself contain '|': "src|a|b" gives source
     * "src" and query "a|b". A trailing delimiter ("src|") gives an empty query, and a string with
     * no delimiter leaves both fields empty rather than failing.
     */
    public DataBinding(String totalString) {
        int i = totalString.indexOf(DELIMITER);
        if (i != -1) {
            sourceParameterName = totalString.substring(0, i);
            if (totalString.length() > i + 1) {
                ognlQuery = totalString.substring(i + 1);
            } else {
                ognlQuery = "";
            }
        } else {
            sourceParameterName = "";
            ognlQuery = "";
        }
        
    }

   
    public String toString() {
        return "DataBinding[" + toStringValue() + "]";
    }

    
    /**
     * The leading empty string forces string concatenation; a null field is printed as "null",
     * which the parsing constructor would then read back as the literal text "null".
     */
    public String toStringValue() {
        return "" + sourceParameterName + "" + DELIMITER + ognlQuery;
    }

    
    public String toDisplayValue() {
        return getSourceParameterName() + " -> " + getOgnlQuery();
    }

}
