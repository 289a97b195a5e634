/*
 * Holds one derived attribute of a type (name, type string, invocation expression and display
 * label) and computes its value for a source object. getDerivedValue first resolves the source to
 * a FinderResult, converting a non-FinderResult source to a URI string and looking it up through
 * the factory. It then asks the factory for the relation named by the invocation. When no
 * FinderResult can be resolved, the invocation is run as an expression on the source through
 * Reflector.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.jboss.logging.Logger;

public class TypeDerivedAttribute
{
  private String type;
  private String name;
  private String displayName;
  private String invocation;
  
  /**
   * Resolves display keys that do not start with a colon.
   */
  private static final Localizator _localizator = new Localizator(TypeDerivedAttribute.class.getClassLoader(), "ch/dunes/model/type/TypeQualifierDescription");

  public TypeDerivedAttribute(String name, String type, String invocation, String display)
  {
    super();
    this.type = type;
    this.name = name;
    this.displayName = display;
    this.invocation = invocation;
  }

  public String getDisplayName()
  {
    // A leading colon marks a literal label, so ":Owner" yields "Owner" with no resource lookup;
    // displayName must be non-null here.
    if (displayName.startsWith(":"))
      return displayName.substring(1);
    return _localizator.getResourceString(displayName);
  }
  
  public String getInvocation()
  {
    return invocation;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getType()
  {
    return type;
  }

  public Object getDerivedValue(IObjectFactory factory, Object source) throws InvocationTargetException, ReflectorException
  {
    // Returns null before touching the factory.
    if (invocation == null || source == null)
      return null;
      
    // Resolve the source to a FinderResult, going through its URI representation when needed
    FinderResult goodSource= null;
    if (!(source instanceof FinderResult))
    {
      try
      {
        String objectType = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(source);
        StringBuffer buff = new StringBuffer();
        TypeConverter.getSharedConverter().toString(buff, objectType, source, new ConvertorContext());
        String uriString = buff.toString();
        URI uri = new URI(uriString);
        // Any failure in conversion, URI parsing or lookup is only logged and leaves goodSource
        // null, which sends control to the reflection branch.
        goodSource = (FinderResult)((IVSOFactory)factory).findForId(uri.getDunesObjectName(), uri.getId(), ConvertorContext.REMOTE_CONTEXT);
      }
      catch(Exception e)
      {
        Logger.getLogger(getClass()).warn("Connect convert to URI : " + source);
      }
    }
    else
    {
      goodSource = (FinderResult)source;
    }
    
    if (goodSource != null)
    {
      FinderResult fr = goodSource;
    
      try
      {
        List result = ((IVSOFactory)factory).findRelation(fr.getType(), fr.getId(), invocation, ConvertorContext.REMOTE_CONTEXT);
      
        // A type beginning with "[" gets the whole relation list; any other type gets the first
        // element, or null when the list is empty.
        if (getType().startsWith("["))
        {
          return result;
        }
        else
        {
          if (result.size() > 0)
            return result.get(0);
        }
        return null;
      }
      catch(Exception e)
      {
        // Lookup failures are wrapped so callers handle a single checked exception.
        throw new InvocationTargetException(e, "Cannot find realtion '" + invocation + "' on FinderResult '" + fr + "'");
      }
    }
    else
    {
      // Reached when no FinderResult could be resolved for the source.
      return Reflector.invokeExpressionOnTarget(invocation, source);
    }
  }
}
