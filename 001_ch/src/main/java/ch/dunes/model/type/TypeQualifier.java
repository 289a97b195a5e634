package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;

import java.util.Map;

/**
 * Describes a qualifier that can be attached to a parameter type: how it is edited, which default
 * it has, and how it validates values.
 */
public interface TypeQualifier {
      
      /** Mode editor static.*/
      public static final int MODE_STATIC_MASK = 1;
      
      /** Mode editor dynamic.*/
      public static final int MODE_OGNL_MASK = 2;
      
      /**
       * Returns the qualifier name for editor.
       * @return
       */
      public String getDisplayName();
      
      /**
       * Returns a String uniquely identifying this qualifier.
       * @return the qualifier identifier
       */
      public String getName ();
      
      /**
       * Returns a String containing a description of this qualifier.
       * @return the qualifier description
       */
      public String getDescription ();

      /**
       * Returns true if qualifier result is a string (validation qualifier)
       */
      public boolean isValidator();
      
      /**
       * Returns the editor type for the qualifier (informations sample : Boolean, String ...).
       */
      public String getEditorType (String baseType);
      
      /**
       * Returns shared instance for complex editors.
       */
      public TypeQualifierValue[] getEditorQualifierValues ();

      /**
       * Validates the object against the qualifier value.
       */
      public void validateObject (TypeQualifierValue qualifierValue, IParameter parentParam, Object obj, IObjectFactory factory, 
                  Map<String,?> parameterMap) throws TypeQualifierValidationException;
      
      /**
       * Returns true for a type qualifier inside an array (only some qualifiers).
       */
      public boolean isValidInArray();
      
      /** 
       * Return editor options mask.
       * Editor mode can be static, OGNL or both.
       */
      public int getEditionModeMask ();

      /** Generate default value.
       */
      public TypeQualifierValue createDefaultValue(); 
      
}
