/*
 * Turns a string-to-string property map into a JSON object string and back, creating a new Jackson
 * ObjectMapper on each call. A null map gives null JSON, and a string without text gives a null
 * map.
 */
package com.vmware.o11n.model.changelog;

import ch.dunes.util.StringUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts properties to and from json
 */
public class PropertiesToJsonConverter
{
   public static String toJson(Map<String, String> props)
   {
      String json=null;
      if(props!=null)
      {
         try
         {
            json = new ObjectMapper().writeValueAsString(props);
         }
         catch (JsonProcessingException e)
         {
            // A Jackson write failure becomes an unchecked RuntimeException, so callers need no
            // checked handling.
            throw new RuntimeException();
         }
      }
      return json;
   }

   public static Map<String, String> toProperties(String jsonString)
   {
      Map<String, String>  properties = null;
      // Input that StringUtil.hasText rejects yields a null map rather than an empty one.
      if(StringUtil.hasText(jsonString))
      {
         TypeFactory typeFactory = TypeFactory.defaultInstance();
         // The map type is built explicitly so Jackson fills a HashMap with String keys and
         // values; for example {"parent":"x"} becomes a one-entry map.
         MapLikeType types = typeFactory.constructMapLikeType(HashMap.class, String.class, String.class);

         try
         {
            properties = new ObjectMapper().readValue(jsonString, types);
         }
         catch (Exception e)
         {
            // Parse failures are rethrown as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
         }
      }
      return properties;
   }
}
