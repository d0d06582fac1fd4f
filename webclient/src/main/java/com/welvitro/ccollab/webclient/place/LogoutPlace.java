/*
 * Defines the single logout place and its tokenizer; the prefix "logout" is what names the place
 * in the history token.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

/**
 * Logging out; its history token is "logout".
 */
public class LogoutPlace extends Place {

  private static final LogoutPlace INSTANCE = new LogoutPlace();

  private LogoutPlace() {
  }

  @Prefix("logout")
  public static class Tokenizer implements PlaceTokenizer<LogoutPlace> {
    @Override
    public LogoutPlace getPlace(String token) {
      // The token carries nothing, so any token gives the one instance.
      return INSTANCE;
    }

    @Override
    public String getToken(LogoutPlace place) {
      // Empty because the place has no state to write after the prefix.
      return "";
    }
  }
}
