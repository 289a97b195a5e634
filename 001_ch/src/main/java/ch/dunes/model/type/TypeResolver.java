/*
 * Splits a type string of the form module:main:sub. With two colons and a non-blank part after the
 * second one, sdkType becomes "module:main", subType takes the rest and the type is marked
 * dynamic; otherwise sdkType keeps the whole input, e.g. "a:b:c" gives "a:b" plus sub "c", while
 * "a:b" and "a:b: " stay as they are.
 */
package ch.dunes.model.type;

public class TypeResolver {

   private String sdkType;
   private boolean dynamic;
   private String subType;

   public TypeResolver(String sdkType) {
      this.sdkType = sdkType;

      int moduleIndex = sdkType.indexOf(':');
      if (moduleIndex < 0)
         return;

      String module = sdkType.substring(0, moduleIndex);
      String restType = sdkType.substring(moduleIndex + 1);

      int mainIndex = restType.indexOf(':');
      if (mainIndex < 0)
         return;

      String mainType = restType.substring(0, mainIndex);
      // Everything after the second colon is the sub type, so "a:b:c:d" gives subType "c:d".
      String subType = restType.substring(mainIndex + 1).trim();

      if (subType.length() != 0) {
         this.sdkType = module + ":" + mainType;
         dynamic = true;
         this.subType = subType;
      }
   }

   public boolean isDynamic() {
      return dynamic;
   }

   public String getSdkType() {
      return sdkType;
   }

   /**
    * Returns the text before the first colon, or null when the stored type has none.
    */
   public String getModuleName() {
      int moduleIndex = sdkType.indexOf(":");
      if (moduleIndex < 0)
         return null;

      return sdkType.substring(0, moduleIndex);
   }

   public String getSubType() {
      return subType;
   }
}
