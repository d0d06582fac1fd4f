/*
 * Tracks one gap of unchanged lines and drives its view. bind attaches the text diff activity and
 * writes the count, and the show links ask the activity for more lines. setLoading and setLines
 * then update the state and the message. The gap's position and count start from the info and are
 * replaced on each setLines call. After unbind, link clicks do nothing, because both the activity
 * and the view's presenter are null.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext;

import com.welvitro.ccollab.webclient.reviewfile.diff.text.AbstractTextDiffActivity;

/**
 * Presents one gap of a text diff. It keeps the gap's lines as they shrink while the user shows
 * more of them; the text diff activity fetches the lines.
 */
public class ElidedContextPresenter
{
	private static final String LOADING_MESSAGE = "Loading...";

	private final IElidedContextView view;
	private int aboveAfterLine;
	private int aboveBeforeLine;
	private int numLinesSkipped;
	/**
	 * While this is true, the message shows the loading text and showMore requests are dropped.
	 */
	private boolean loading;

	/**
	 * Null while unbound.
	 */
	private AbstractTextDiffActivity<?, ?, ?> activity;

	public ElidedContextPresenter(IElidedContextView view, ElidedContextInfo info)
	{
		this.view = view;
		this.aboveAfterLine = info.aboveAfterLine;
		this.aboveBeforeLine = info.aboveBeforeLine;
		this.numLinesSkipped = info.numLines;
	}

	public void bind(AbstractTextDiffActivity<?, ?, ?> activity)
	{
		this.activity = activity;
		view.setPresenter(this);
		// Constructing the presenter writes nothing to the view; the message is written only here
		// and in setLoading and setLines.
		updateMessage();
	}

	public void unbind()
	{
		view.setPresenter(null);
		activity = null;
	}

	public IElidedContextView getView()
	{
		return view;
	}

	public int getAboveAfterLine()
	{
		return aboveAfterLine;
	}

	public int getAboveBeforeLine()
	{
		return aboveBeforeLine;
	}

	public int getNumLinesSkipped()
	{
		return numLinesSkipped;
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
		updateMessage();
	}

	public void setLines(int aboveAfterLine, int aboveBeforeLine, int numLinesSkipped)
	{
		this.aboveAfterLine = aboveAfterLine;
		this.aboveBeforeLine = aboveBeforeLine;
		this.numLinesSkipped = numLinesSkipped;
		// Changing the message can reflow the diff, so the change runs inside preserveScroll.
		view.preserveScroll(new Runnable()
		{
			@Override
			public void run()
			{
				updateMessage();
			}
		});
	}

	/**
	 * Shows the next lines at the top of the gap (below the lines above it).
	 */
	public void showMoreAbove()
	{
		showMore(true);
	}

	/**
	 * Shows the last lines of the gap (above the lines below it).
	 */
	public void showMoreBelow()
	{
		showMore(false);
	}

	/**
	 * Shows the whole file, without any gaps.
	 */
	public void showAll()
	{
		if (activity != null)
		{
			activity.showAllContext();
		}
	}

	private void showMore(boolean insertBefore)
	{
		// One request at a time; a click while lines are coming is ignored.
		if (activity != null && !loading)
		{
			// The presenter passes itself so the activity knows which gap to grow.
			activity.addMoreContext(insertBefore, this);
		}
	}

	private void updateMessage()
	{
		if (loading)
		{
			view.setSkippingMessage(LOADING_MESSAGE);
		}
		else
		{
			// For example, a count of 1 gives "1 unchanged line skipped" and 12 gives "12
			// unchanged lines skipped"; 0 takes the plural.
			view.setSkippingMessage(numLinesSkipped + (numLinesSkipped == 1 ? " unchanged line" : " unchanged lines") + " skipped");
		}
	}
}
