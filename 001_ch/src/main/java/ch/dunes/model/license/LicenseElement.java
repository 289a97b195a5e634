package ch.dunes.model.license;

import java.io.Serializable;
import java.util.Properties;

/**
 * Utility class to store a license within the DUNES framework.
 * 
 * This class stores basically a key string and a plugin target.
 * 
 */
public class LicenseElement implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Store the plugin target, that means the plugin that can use this
    * license
    */
   private String pluginTarget;

   /**
    * Owner of the license
    */
   private String owner;

   /**
    * The string of the key
    */
   private String licenseString;
   
   /**
    * Description of the license
    */
   private String licenseDescription;
   
   /**
    * Type of the provider that generates this license
    */
   private String providerType;
   
   /**
    * Key/value pairs of the license
    */
   private transient Properties properties;
   
   /**
    * Default constructor
    */
   public LicenseElement() 
   {
      
   }

   /**
    * Get the global description of the license
    * @return
    */
   public String getLicenseDescription() 
   {
      return licenseDescription;
   }

   /**
    * Set the description of the license
    * @param licenseDescription
    */
   public void setLicenseDescription(String licenseDescription) 
   {
      this.licenseDescription = licenseDescription;
   }

   /**
    * Get the string of the license
    * @return the license string
    */
   public String getLicenseString() 
   {
      return licenseString;
   }

   /**
    * Set the string of the license
    * 
    * @param licenseString
    */
   public void setLicenseString(String licenseString) 
   {
      this.licenseString = licenseString;
   }

   /**
    * Get the owner of the license
    * @return
    */
   public String getOwner() 
   {
      return owner;
   }

   /**
    * Set the type of the provider that creates this license.
    * @param type
    */
   public void setProviderType(String type) 
   {
      this.providerType = type;
   }

   /**
    * Return the type of the license provider
    * @return the type of provider
    */
   public String getProviderType() 
   {
      return providerType;
   }

   
   /**
    * Set the owner of the license
    * @param owner
    */
   public void setOwner(String owner) 
   {
      this.owner = owner;
   }

   /**
    * Get the plugin target of this license.
    * @return
    */
   public String getPluginTarget() 
   {
      return pluginTarget;
   }

   /**
    * Set the plugin target of the license. 
    * @param pluginTarget
    */
   public void setPluginTarget(String pluginTarget) 
   {
      this.pluginTarget = pluginTarget;
   }
   
   /**
    * Get the properties from the content of the license.
    * @return the properties
    */
   public Properties getProperties() 
   {
      return properties;
   }

   /**
    * Set the properties of the license
    * @param properties
    */
   public void setProperties(Properties properties) 
   {
      this.properties = properties;
   }

   /**
    * Determine if two license are the same
    * @param other the second license to compare
    * @return true if same otherwise false
    */
   public boolean same(LicenseElement other) 
   {
      // Only the plugin target and the license string are compared; owner, description, provider
      // and properties are ignored. A null target or string on this side throws
      // NullPointerException.
      if (this.pluginTarget.equals(other.pluginTarget) && this.licenseString.equals(other.licenseString)) 
      {
         return true;
      } 
      else 
      {
         return false;
      }
   }

}
