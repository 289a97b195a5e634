/*
 * Plugs CustomScheme into HttpClient authentication; each create call builds a new scheme, so its
 * completion flag is not shared between instances.
 */
package com.vmware.o11n.model.support.proxy;

import java.io.Serializable;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

class CustomAuthSchemeProvider implements AuthSchemeProvider, Serializable {

   private static final long serialVersionUID = 1L;

   @Override
   public AuthScheme create(HttpContext context) {
      return new CustomScheme(context);
   }

}
