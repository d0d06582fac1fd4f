/*
 * Identifies the review summary screen by one review id and converts it to and from a history
 * token of the form id=<number> under the review prefix. Two places are equal exactly when their
 * ids match, and hashCode is derived from the same id, so the two stay consistent.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.common.base.Objects;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

public class ReviewSummaryPlace extends Place implements IReviewPlace {
  private final int reviewId;

  public ReviewSummaryPlace(int reviewId) {
    this.reviewId = reviewId;
  }

  @Override
  public int getReviewId() {
    return reviewId;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ReviewSummaryPlace && ((ReviewSummaryPlace)obj).reviewId == reviewId;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(reviewId);
  }

  @Prefix("review")
  public static class Tokenizer implements PlaceTokenizer<ReviewSummaryPlace> {
    private static final RegExp TOKEN_REGEX = RegExp.compile("id=(-?\\d+)");

    @Override
    public String getToken(ReviewSummaryPlace place) {
      return "id=" + place.reviewId;
    }

    @Override
    public ReviewSummaryPlace getPlace(String token) {
      // The pattern is not anchored, so exec finds id= anywhere in the token: for x&id=-42 the
      // group is -42 and the place gets id -42. Digits beyond the int range, such as
      // id=99999999999, match the pattern but make parseInt throw NumberFormatException.
      MatchResult matchResult = TOKEN_REGEX.exec(token);
      if (matchResult == null)
        throw new RuntimeException("Could not parse review token: " + token);
      int reviewId = Integer.parseInt(matchResult.getGroup(1));
      return new ReviewSummaryPlace(reviewId);
    }
  }
}
