/*
 * Accepts a type name by first resolving it with TypeResolver to its SDK type and then applying
 * the parent's check.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.type.TypeResolver;

public class SDKDynamicTypeDescription extends SDKTypeDescription {
   private static final long serialVersionUID = 1L;

   @Override
   public boolean acceptsType(String sdkType) {
      TypeResolver resolver = new TypeResolver(sdkType);
      return super.acceptsType(resolver.getSdkType());
   }
}
