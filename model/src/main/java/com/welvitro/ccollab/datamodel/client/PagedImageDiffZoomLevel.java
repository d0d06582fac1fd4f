/*
 * Enumerates the zoom levels of the paged document and image viewer: two fitting levels first,
 * then fixed percentages from 10% to 1000% in rising order. Each constant dispatches to its own
 * method of a nested visitor, so callers get a result for each level without a switch. Static
 * helpers list the levels, find one by its menu label, and step zoom in or out by ordinal, with
 * TEN as the boundary between fitting levels and percentages.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Arrays;
import java.util.List;

/**
 * The zoom levels of the viewer of paged documents and images: two levels that fit the page into
 * the viewer, and fixed percentages.
 */
public enum PagedImageDiffZoomLevel
{
	/** The page fills the width of the viewer. */
	PAGE_WIDTH("Page Width")
	{
		// Every constant overrides the abstract accept method with its own visitor call. Adding a
		// level therefore needs a new visitor method and a new override, and every visitor that
		// lacks the method then fails to compile.
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitPageWidth();
		}
	},
	/** The whole page fits into the viewer. */
	FULL_PAGE("Full Page")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitFullPage();
		}
	},
	/**
	 * From here the percentages must stay in rising order, because getNext and getPrevious step by
	 * ordinal; a new percentage has to go in at its sorted position.
	 */
	TEN("10%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitTen();
		}
	},
	TWENTY_FIVE("25%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitTwentyFive();
		}
	},
	THIRTY_THREE("33%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitThirtyThree();
		}
	},
	FIFTY("50%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitFifty();
		}
	},
	SIXTY_SIX("66%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitSixtySix();
		}
	},
	SEVENTY_FIVE("75%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitSeventyFive();
		}
	},
	ONE_HUNDRED("100%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitOneHundred();
		}
	},
	ONE_HUNDRED_TWENTY_FIVE("125%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitOneHundredTwentyFive();
		}
	},
	ONE_HUNDRED_FIFTY("150%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitOneHundredFifty();
		}
	},
	ONE_HUNDRED_SEVENTY_FIVE("175%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitOneHundredSeventyFive();
		}
	},
	TWO_HUNDRED("200%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitTwoHundred();
		}
	},
	THREE_HUNDRED("300%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitThreeHundred();
		}
	},
	FIVE_HUNDRED("500%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitFiveHundred();
		}
	},
	ONE_THOUSAND("1000%")
	{
		@Override
		public <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor)
		{
			return visitor.visitOneThousand();
		}
	};

	/**
	 * Does something different for each level, such as working out its scale.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IDocumentDiffZoomLevelVisitor<R>
	{
		R visitPageWidth();

		R visitFullPage();

		R visitTen();

		R visitTwentyFive();

		R visitThirtyThree();

		R visitFifty();

		R visitSixtySix();

		R visitSeventyFive();

		R visitOneHundred();

		R visitOneHundredTwentyFive();

		R visitOneHundredFifty();

		R visitOneHundredSeventyFive();

		R visitTwoHundred();

		R visitThreeHundred();

		R visitFiveHundred();

		R visitOneThousand();
	}

	/**
	 * Also the key that fromLabel matches on, so labels must be unique.
	 */
	private final String label;

	private PagedImageDiffZoomLevel(String label)
	{
		this.label = label;
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IDocumentDiffZoomLevelVisitor<R> visitor);

	/** The zoom level that a viewer starts with. */
	public static final PagedImageDiffZoomLevel DEFAULT_ZOOM_LEVEL = PAGE_WIDTH;

	/** The label shown in the zoom menu, such as "Page Width" or "150%". */
	public String getLabel()
	{
		return label;
	}

	/** All levels in the order of the zoom menu: the fitting levels, then the percentages upwards. */
	public static List<PagedImageDiffZoomLevel> getAllValues()
	{
		// Wraps a fresh copy from values(), so the list is fixed-size and writes to it do not
		// affect other callers.
		return Arrays.asList(values());
	}

	/** The level with the given label, or null when there is none. */
	public static PagedImageDiffZoomLevel fromLabel(String label)
	{
		// An exact, case-sensitive match: fromLabel("150%") returns ONE_HUNDRED_FIFTY, while "150
		// %" or null return null.
		for (PagedImageDiffZoomLevel level : values())
			if (level.label.equals(label))
				return level;
		return null;
	}

	/**
	 * The next larger percentage. From a fitting level this is 100%; the largest level stays as it
	 * is.
	 */
	public static PagedImageDiffZoomLevel getNext(PagedImageDiffZoomLevel level)
	{
		// Example: FIFTY (ordinal 5) gives SIXTY_SIX (6), while ONE_THOUSAND (ordinal 15, the last
		// of 16) has no successor and is returned unchanged.
		if (level.ordinal() < FIRST_PERCENTAGE.ordinal())
			return ONE_HUNDRED;
		PagedImageDiffZoomLevel[] levels = values();
		return level.ordinal() + 1 < levels.length ? levels[level.ordinal() + 1] : level;
	}

	/**
	 * The next smaller percentage. From a fitting level this is 100%; the smallest level stays as it
	 * is.
	 */
	public static PagedImageDiffZoomLevel getPrevious(PagedImageDiffZoomLevel level)
	{
		if (level.ordinal() < FIRST_PERCENTAGE.ordinal())
			return ONE_HUNDRED;
		// Example: TWENTY_FIVE (ordinal 3) gives TEN (2), and TEN is the floor. The check above
		// keeps the fitting levels from stepping to each other.
		return level == FIRST_PERCENTAGE ? level : values()[level.ordinal() - 1];
	}

	/**
	 * Marks the first percentage level; all the ordinal arithmetic above assumes the fitting
	 * levels come before it.
	 */
	private static final PagedImageDiffZoomLevel FIRST_PERCENTAGE = TEN;
}
