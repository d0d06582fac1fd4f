/*
 * Defines the single dashboard place and the tokenizer that the history mapper uses to turn it
 * into a token and back.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

/**
 * The dashboard; its history token is "dashboard" (links write "ui#dashboard").
 */
public class DashboardPlace extends Place {

  /**
   * This is the only instance because the constructor is private.
   */
  public static final DashboardPlace INSTANCE = new DashboardPlace();

  private DashboardPlace() {
  }

  /**
   * The empty prefix takes the tokens without a colon, so "dashboard" is written and read whole.
   */
  @Prefix("")
  public static class Tokenizer implements PlaceTokenizer<DashboardPlace> {
    @Override
    public DashboardPlace getPlace(String token) {
      // The dashboard has no state, so any token gives the one instance.
      return INSTANCE;
    }

    @Override
    public String getToken(DashboardPlace place) {
      // A fixed token, since the place has no fields to write into it.
      return "dashboard";
    }
  }
}
