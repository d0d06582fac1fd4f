/*
 * Presents one SCM's materials. It keeps one ChangelistPresenter per changelist in step with the
 * model, and drives the SCM view's title and overlay toggle. bind reads the model from the refresh
 * context, sets the title, sets the overlay flag from the SCM's default consolidation method, and
 * registers the listener; unbind removes the listener. Add and delete events create or tear down
 * the child presenters and their views, then recompute whether the overlay toggle is enabled. The
 * view changes the overlay flag through setOverlay, which schedules a refresh;
 * getConsolidationMethod reports the flag.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.scms;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ScmMaterialsAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.ChangelistPresenter;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.IChangelistView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScmPresenter
{
	public interface IScmPresenterFactory
	{
		ScmPresenter create(IModelRefreshContext<IScmMaterials> context, IScmView view);
	}

	/**
	 * Keyed by the model's changelist objects, so the delete handler can find the presenter that
	 * the add handler created.
	 */
	private final Map<IUnversionedReviewSummaryChangelist, ChangelistPresenter> changelistPresenters = Maps.newHashMap();

	/**
	 * Reads context, view and changelistPresenterFactory only when events arrive, which is after
	 * the constructor has assigned them.
	 */
	private final IScmMaterialsListener listener = new ScmMaterialsAdapter()
	{
		@Override
		public void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> addedChangelists)
		{
			final LinkedList<ChangelistPresenter> presentersToBind = new LinkedList<ChangelistPresenter>();
			// The view inserts each changelist at the top, so inserting in reverse keeps model
			// order. Example: added [A,B,C] are inserted C, B, A, and the panel shows A, B, C.
			addedChangelists = Lists.reverse(addedChangelists);

			for (IReviewSummaryChangelist versionedChangelist : addedChangelists)
			{
				final IUnversionedReviewSummaryChangelist changelist = (IUnversionedReviewSummaryChangelist)versionedChangelist;
				final IChangelistView changelistView = view.insertChangelist(changelist.getIds());
				final IModelRefreshContext<IUnversionedReviewSummaryChangelist> changelistContext =
					new SubModelRefreshContext<IUnversionedReviewSummaryChangelist>(context, changelist);
				final ChangelistPresenter presenter = changelistPresenterFactory.create(changelistContext, changelistView);
				presenter.setScmView(view);
				changelistPresenters.put(changelist, presenter);

				// Adding to the front while walking the reversed list restores model order, so
				// with [A,B,C] binding runs A, B, C.
				presentersToBind.addFirst(presenter);
			}

			// Binding waits until every new view is inserted and every presenter is registered in
			// the map.
			while (!presentersToBind.isEmpty())
			{
				presentersToBind.removeFirst().bind();
			}

			updateOverlayToggleEnablement();
		}

		@Override
		public void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deletedChangelists)
		{
			for (IReviewSummaryChangelist versionedChangelist : deletedChangelists)
			{
				final IUnversionedReviewSummaryChangelist changelist = (IUnversionedReviewSummaryChangelist)versionedChangelist;
				final ChangelistPresenter presenter = changelistPresenters.remove(changelist);
				// Unbinds the presenter before its view leaves the panel.
				presenter.unbind();
				view.removeChangelist(presenter.getView());

			}
			updateOverlayToggleEnablement();
		}
	};

	/**
	 * Enabled when there are two or more changelists, or in overlay mode with a single changelist
	 * that has two or more ids. Example: one changelist with ids {3,4} enables the toggle in
	 * overlay mode and disables it in diff mode; no changelists always disables it.
	 */
	private void updateOverlayToggleEnablement()
	{
		final List<? extends IReviewSummaryChangelist> changelists = context.getModel().getChangelists();

		boolean enabled = false;

		if (changelists.size() > 1)
		{
			enabled = true;
		}
		else if (overlay && changelists.size() == 1 && Iterables.getOnlyElement(changelists).getIds().size() > 1)
		{
			enabled = true;
		}
		view.setOverlayToggleEnabled(enabled);
	}

	private final IModelRefreshContext<IScmMaterials> context;
	private final IScmView view;
	private final ChangelistPresenter.IChangelistPresenterFactory changelistPresenterFactory;

	// Keep track of overlay state
	private boolean overlay;

	@Inject
	protected ScmPresenter(@Assisted IModelRefreshContext<IScmMaterials> context, @Assisted IScmView view, ChangelistPresenter.IChangelistPresenterFactory changelistPresenterFactory)
	{
		this.context = context;
		this.changelistPresenterFactory = changelistPresenterFactory;
		this.view = view;
		// Links the view back to this presenter so its toggle click can call setOverlay.
		view.setPresenter(this);
	}

	public IScmView getView()
	{
		return view;
	}

	public void bind()
	{
		final IScmMaterials materials = context.getModel();

		view.setScmTitle(materials.getDisplayName());
		// Sets the flag before registering the listener, so the first enablement check already
		// sees the right mode.
		overlay = toOverlay(getDefaultConsolidationMethod(materials));
		view.setOverlay(overlay);

		materials.addMaterialsListener(listener);
		// Registers the listener first and then hands it to ScmMaterialsAdapter.init; unbind
		// undoes these two steps in reverse order.
		ScmMaterialsAdapter.init(materials, listener);
	}

	/**
	 * @return the default consolidation method of the scm
	 */
	private ScmConsolidationMethod getDefaultConsolidationMethod(IScmMaterials materials)
	{
		return materials.getDefaultConsolidationMethod();

	}

	public void unbind()
	{
		final IScmMaterials materials = context.getModel();
		ScmMaterialsAdapter.deInit(materials, listener);
		materials.removeMaterialsListener(listener);
	}

	public ScmConsolidationMethod getConsolidationMethod()
	{
		// Always CONSOLIDATE_ALL or CONSOLIDATE_NONE, even when the SCM's default was non-atomic.
		return toScmConsolidationMethod(overlay);
	}

	public void updateParticipants()
	{
		for (ChangelistPresenter changelistPresenter : changelistPresenters.values())
		{
			changelistPresenter.updateParticipants();
		}
	}

	public void setVisibleHideFilesHeader()
	{
		for (ChangelistPresenter changelistPresenter : changelistPresenters.values())
		{
			changelistPresenter.setVisibleHideFilesHeader();
		}
	}

	public void setInvisibleHideFilesHeader()
	{
		for (ChangelistPresenter changelistPresenter : changelistPresenters.values())
		{
			changelistPresenter.setInvisibleHideFilesHeader();
		}
	}

	public void disableModeButtons()
	{
		// Only disables the toggle; updateModeButtonsToInitialState recomputes the state from the
		// model.
		view.setOverlayToggleEnabled(false);
	}

	public void updateModeButtonsToInitialState()
	{
		updateOverlayToggleEnablement();
	}

	/**
	 * Tells the presenter to update the view to be either in overlay or diff mode.
	 *
	 * @param overlay <code>True</code> to put the view in overlay mode. <code>False</code> to put
	 *                the view in diff mode.
	 */
	void setOverlay(boolean overlay)
	{
		// Doesn't touch the view, because the toggle that called this already shows the new state;
		// the refresh redraws the changelists.
		this.overlay = overlay;
		context.scheduleRefresh();
	}

	static boolean toOverlay(ScmConsolidationMethod method)
	{
		return method.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Boolean>()
		{
			@Override
			public Boolean visitNone()
			{
				return false;
			}

			@Override
			public Boolean visitAll()
			{
				return true;
			}

			@Override
			public Boolean visitNonAtomic()
			{
				// Non-atomic counts as overlay, so a round trip through toScmConsolidationMethod
				// turns it into CONSOLIDATE_ALL.
				return visitAll();
			}
		});
	}

	static ScmConsolidationMethod toScmConsolidationMethod(boolean overlay)
	{
		return overlay ? ScmConsolidationMethod.CONSOLIDATE_ALL : ScmConsolidationMethod.CONSOLIDATE_NONE;
	}
}
