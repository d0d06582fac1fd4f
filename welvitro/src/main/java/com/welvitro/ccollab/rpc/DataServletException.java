/*
 * A CollabException subtype that carries a message and the underlying cause.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabException;

class DataServletException extends CollabException
{

  public DataServletException(String message, Throwable e)
  {
    super(message, e);
  }

}
