/*
 * Ties the generic client to this app by supplying the string resource shown when the user's
 * session has expired; all request handling is inherited.
 */
package com.pelnevex.service;

import com.pelnevex.R;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

public class DTClient<T> extends AbstractDTClient<T> {

  public DTClient(AbstractDTRequest<T> request) {
    super(request);
  }

  @Override
  protected int getSessionExpiredMessage() {
    return R.string.user_session_expired;
  }

}
