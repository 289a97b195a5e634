/*
 * Performs Basic authentication through BasicScheme while accepting any challenge as enough:
 * processChallenge marks the scheme complete without reading the header, and isComplete reports
 * that flag. Authorization headers come unchanged from BasicScheme's authenticate methods.
 */
package com.vmware.o11n.model.support.proxy;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

class CustomScheme extends BasicScheme {

   private static final long serialVersionUID = 1L;
   /**
    * Starts false, so isComplete reports false until processChallenge has run.
    */
   private boolean complete;

   /**
    * The context is neither kept nor read.
    */
   public CustomScheme(HttpContext ctx) {
   }

   @Override
   public void processChallenge(Header header) throws MalformedChallengeException {
      complete = true;
   }

   @Override
   public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
      return super.authenticate(credentials, request);
   }

   @Override
   public Header authenticate(final Credentials credentials, final HttpRequest request,
         final HttpContext context) throws AuthenticationException {
      return super.authenticate(credentials, request, context);
   }

   @Override
   public boolean isComplete() {
      return complete;
   }
}
