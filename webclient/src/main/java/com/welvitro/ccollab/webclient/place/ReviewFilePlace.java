/*
 * Place for one file version in a review, optionally at a locator and with a promote flag, plus a
 * tokenizer for the "file" prefix. Tokens take the form
 * review=R[/promote=true]/version=V[/location=L], with L encoded by LocatorParamCodec. A small
 * Parser consumes the token from left to right and throws IllegalStateException on unexpected
 * text. fromCommentLocationLinks is set only while parsing and takes no part in equals, hashCode
 * or toString.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.common.base.CharMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import com.welvitro.util.ToStringBuilder;

/**
 * A {@link Place} that represents a place where a single review-file can be directly navigated to.
 */
public class ReviewFilePlace extends Place implements IReviewPlace {
	private final int reviewId;
	private final int versionId;
	private final ILocator locator;
	/**
	 * Package-visible and not final, unlike the other identifying fields.
	 */
	boolean promote;
	/**
	 * Mutable after construction and ignored by equality, so it does not change which place this
	 * is.
	 */
	private boolean fromCommentLocationLinks = false;

	public ReviewFilePlace(int reviewId, int versionId, ILocator locator, boolean promote) {
		this.reviewId = reviewId;
		this.versionId = versionId;
		this.locator = locator;
		this.promote = promote;
	}

	@Override
	public int getReviewId() {
		return reviewId;
	}

	public int getVersionId() {
		return versionId;
	}

	public ILocator getLocator() {
		return locator;
	}

	public boolean isPromote() {
		return promote;
	}

	public void setFromCommentLocationLinks(boolean fromCommentLocationLinks) {
		this.fromCommentLocationLinks = fromCommentLocationLinks;
	}

    public boolean getFromCommentLocationLinks() {
        return fromCommentLocationLinks;
    }

    @Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ReviewFilePlace)) {
			return false;
		}

		ReviewFilePlace other = (ReviewFilePlace) obj;
		// Places that differ only in fromCommentLocationLinks compare equal.
		return reviewId == other.reviewId && versionId == other.versionId
				&& Objects.equal(locator, other.locator) && promote == other.promote;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(reviewId, versionId, locator, promote);
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("reviewId", reviewId);
		builder.append("versionId", versionId);
		builder.append("locator", locator);
		builder.append("promote", promote);
		return builder.toString();
	}

	@Prefix("file")
	public static class Tokenizer implements PlaceTokenizer<ReviewFilePlace> {
		@Override
		public String getToken(ReviewFilePlace place) {
			StringBuilder builder = new StringBuilder();
			builder.append("review=").append(place.reviewId);

			// Only a true flag is written; the parser also accepts "/promote=false".
			if (place.isPromote()) {
				builder.append("/promote=true");
			}

			builder.append("/version=").append(place.getVersionId());

			ILocator locator = place.getLocator();
			// A null or overall locator is left out, and parsing restores OverallLocator.INSTANCE,
			// so a null locator comes back as the overall one.
			if (locator != null && !OverallLocator.INSTANCE.equals(locator)) {
				builder.append("/location=").append(LocatorParamCodec.encodeParam(locator));
			}
			return builder.toString();
		}

		@Override
		public ReviewFilePlace getPlace(String token) {
			Parser parser = new Parser(token);
			parser.chomp("review=");
			int reviewId = parser.readInt();
			boolean promote = false;
	        boolean fromCommentLocationLinks = false;
			// After "/promote=" the text must be "true" or "false", otherwise chomp throws.
			if (parser.tryChomp("/promote=")) {
				promote = parser.tryChomp("true");
				if (!promote) {
					parser.chomp("false");
				}
			}
			parser.chomp("/version=");
			int versionId = parser.readInt();

			ILocator locator = OverallLocator.INSTANCE;
			// Any text left after the version must be a location part, otherwise chomp throws.
			if (parser.remaining().length() > 0) {
				parser.chomp("/location=");
				locator = LocatorParamCodec.decodeParam(parser.remaining);
				// A location without promote marks the place as reached from comment location
				// links.
				if (!promote) {
					fromCommentLocationLinks = true;
				}
			}

			ReviewFilePlace reviewFilePlace = new ReviewFilePlace(reviewId, versionId, locator, promote);
			reviewFilePlace.setFromCommentLocationLinks(fromCommentLocationLinks);
			return reviewFilePlace;
		}

		private static class Parser {
			String remaining;

			public Parser(String token) {
				this.remaining = token;
			}

			void chomp(String toChomp) {
				// Preconditions.checkState throws IllegalStateException with the expected prefix
				// and the remaining text.
				Preconditions.checkState(tryChomp(toChomp), "Expected token to start with %s but was %s", toChomp, remaining);
			}

			boolean tryChomp(String toChomp) {
				if (remaining.startsWith(toChomp)) {
					remaining = remaining.substring(toChomp.length());
					return true;
				} else {
					return false;
				}
			}

			int readInt() {
				// Stripping leading digits and comparing lengths counts the digits, for example
				// "12/version=40" (13 chars) leaves "/version=40" (11 chars), so the number is
				// "12".
				String chompedToken = CharMatcher.inRange('0', '9').trimLeadingFrom(remaining);
				int intLength = remaining.length() - chompedToken.length();
				Preconditions.checkState(intLength > 0, "Expected token to start with digit but was %s", remaining);

				// Only plain digits are read, so a sign is rejected, and a value beyond int range
				// makes parseInt throw NumberFormatException.
				int i = Integer.parseInt(remaining.substring(0, intLength));

				this.remaining = chompedToken;

				return i;
			}

			String remaining() {
				return remaining;
			}
		}
	}
}
