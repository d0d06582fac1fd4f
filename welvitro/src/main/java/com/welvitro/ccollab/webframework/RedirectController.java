/*
 * Answers the request with a servlet redirect to the URL fixed at construction, using the
 * response's sendRedirect.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;

import java.io.IOException;

public class RedirectController extends Controller
{

   private String redirectURL;

   public RedirectController( String redirectURL )
   {
      this.redirectURL = redirectURL;
   }

   @Override
   public void emitResponse() throws IOException, CollabException
   {
      getResponse().sendRedirect( redirectURL );
   }
}
