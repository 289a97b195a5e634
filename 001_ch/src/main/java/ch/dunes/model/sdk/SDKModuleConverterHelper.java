/*
 * Keeps the shared TypeConverter in step with the SDK types that modules declare.
 * defineCustomTypes reads the module infos from the factory and registers each module's declared
 * types; for the module named DynamicTypes it first drops every registered input type with the
 * DynamicTypes: prefix, so stale dynamic types go before the new set is added. Remote and server
 * failures are swallowed, leaving current registrations as they are.
 */
package ch.dunes.model.sdk;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKModuleConverterHelper {
   private static final Logger log = LoggerFactory.getLogger(SDKModuleConverterHelper.class);
   
	public static void defineCustomTypes(IVSOFactoryClient factory) 
	{
		try 
		{
		   ModuleInfo [] mis = factory.getAllModuleInfo();
		   if (mis != null)
		   {
		   	for( int i = 0;  i< mis.length; i++ )
		   	{
		   		ModuleInfo info = mis[i];
               if (info.getModuleName().equals("DynamicTypes")) {
                  unregisterDynamicTypes();
               }
               SDKTypeDescription[] types = info.getDeclaredSDKTypes();
		   		defineSDKTypes(types);
		   	}
		   }
		   
		} catch (RemoteException e)
		{
		   IgnoredException.ignore(e);
		} catch (DunesServerException e) {
		   IgnoredException.ignore(e);
		}
	}
   public static void defineSDKTypes(SDKTypeDescription[] types) {
      if (types != null)
      {
         for (int j = 0; j < types.length; j++)
         {
            SDKTypeDescription type = types[j];
            // Hidden types are skipped; each visible one gets SDKTypeConvertor_remote as its
            // convertor and FinderResult for its qualifiers.
            if (!type.isHidden())
            {
               log.info("Register custom type : " + type.getType());
               try
               {
                  TypeConverter.getSharedConverter().registerConvertor(
                     type.getType(), SDKTypeConvertor_remote.class);
                  TypeConverter.getSharedConverter().registerSDKQualifiers(type,
                     FinderResult.class);
               } catch (IllegalArgumentException e)
               {
                  // A rejected registration skips only this type, including its qualifiers when
                  // registerConvertor throws, and the loop goes on.
                  IgnoredException.ignore(e);
               }
            }
         }
      }
   }
	
   public static void undefineSDKTypes(String[] types) {
      if (types != null) {
         for (int j = 0; j < types.length; j++) {
            String type = types[j];
            log.info("Unregister custom type : " + type);
            // Convertor and type mapping are removed together; if unregisterConvertor throws, the
            // mapping for that type stays and the next type is tried.
            try {
               TypeConverter.getSharedConverter().unregisterConvertor(type);
               TypeConverter.getSharedConverter().unregisterTypeMapping(type);
            } catch (IllegalArgumentException e) {
               IgnoredException.ignore(e);
            }
         }
      }
   }
   
   private static void unregisterDynamicTypes() {
      String[] availableInputTypes = TypeConverter.getSharedConverter().getAvailableInputTypes();
      for (String type : availableInputTypes) {
         if (type.startsWith("DynamicTypes:")) {
            log.info("Unregister dynamic type : " + type);
            TypeConverter.getSharedConverter().unregisterConvertor(type);
            TypeConverter.getSharedConverter().unregisterTypeMapping(type);
         }
      }
   }
   
}
