/*
 * Represents the starting page as one shared instance under the init prefix. Every token parses
 * back to that instance, and the instance always writes an empty token.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class StarterPagePlace extends Place {

  public static final StarterPagePlace INSTANCE = new StarterPagePlace();

  private StarterPagePlace() {
  }

  @Prefix("init")
  public static class Tokenizer implements PlaceTokenizer<StarterPagePlace> {
    @Override
    public StarterPagePlace getPlace(String token) {
      return INSTANCE;
    }

    @Override
    public String getToken(StarterPagePlace place) {
      return "";
    }
  }
}
