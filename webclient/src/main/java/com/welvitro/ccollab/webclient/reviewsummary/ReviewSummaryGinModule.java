/*
 * Wires the review summary page for Gin injection. A single ReviewSummaryViewImpl is bound as the
 * page view, and each provider method hands out one section of that view under its section
 * interface. Some providers chain: an add view is taken from a section view that is itself
 * provided here. This means presenters that inject a section interface get the widget inside the
 * one page view, not a separate copy. The module also installs assisted-inject factories for the
 * page activity and its SCM, changelist and custom field presenters.
 */
package com.welvitro.ccollab.webclient.reviewsummary;

import com.google.gwt.inject.client.AbstractGinModule;
import com.google.gwt.inject.client.assistedinject.GinFactoryModuleBuilder;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.IChecklistView;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.add.IAddChecklistsView;
import com.welvitro.ccollab.webclient.reviewsummary.defectlog.IDefectLogView;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.CustomFieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.generalchat.IGeneralChatView;
import com.welvitro.ccollab.webclient.reviewsummary.generalinfo.IGeneralInfoView;
import com.welvitro.ccollab.webclient.reviewsummary.header.IHeaderView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.IMaterialsView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.ChangelistPresenter;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.ScmPresenter;
import com.welvitro.ccollab.webclient.reviewsummary.overview.IOverviewView;
import com.welvitro.ccollab.webclient.reviewsummary.participants.IParticipantsView;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.IAddParticipantsView;
import com.welvitro.ccollab.webclient.reviewsummary.pcf.IPCFView;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.IRemoteSystemItemsView;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.add.IAddRemoteSystemItemsView;

public class ReviewSummaryGinModule extends AbstractGinModule
{
    @Override
    protected void configure()
    {
        // Singleton scope makes every provider below work on one shared page widget; without it,
        // each injection of a section would build a new page view with its own sections.
        bind( IReviewSummaryView.class ).to(ReviewSummaryViewImpl.class).in( Singleton.class );

        // GinFactoryModuleBuilder generates each factory interface, so callers pass per-use
        // arguments to the factory method while Gin injects the rest.
        install( new GinFactoryModuleBuilder().build( ReviewSummaryActivity.IReviewSummaryActivityFactory.class ));
        install( new GinFactoryModuleBuilder().build( ScmPresenter.IScmPresenterFactory.class ));
        install( new GinFactoryModuleBuilder().build( ChangelistPresenter.IChangelistPresenterFactory.class ));
        install( new GinFactoryModuleBuilder().build(CustomFieldActivity.ICustomFieldActivityFactory.class));
    }

    /**
     * Providers carry no scope, so each runs on every injection, but each returns a part of the
     * one singleton view.
     */
    @Provides
    IOverviewView provideOverviewView( IReviewSummaryView reviewView )
    {
        // The overview is not a direct section field; the view reaches it through its general info
        // section.
        return reviewView.getOverview();
    }

    @Provides
    IGeneralInfoView provideGeneralInfoView( IReviewSummaryView reviewView )
    {
        return reviewView.getGeneralInfo();
    }

    @Provides
    IParticipantsView provideParticipantsView( IReviewSummaryView reviewView )
    {
        return reviewView.getParticipants();
    }

    @Provides
    IChecklistView provideChecklistView( IReviewSummaryView reviewView )
    {
        return reviewView.getChecklist();
    }

    @Provides
    IHeaderView provideHeaderView( IReviewSummaryView reviewView )
    {
        return reviewView.getHeader();
    }

    @Provides
    IRemoteSystemItemsView provideRemoteSystemItemsView( IReviewSummaryView reviewView )
    {
        return reviewView.getRemoteSystemItem();
    }

    /**
     * This parameter is filled by provideParticipantsView above, so the add view belongs to the
     * same participants section the page shows.
     */
    @Provides
    IAddParticipantsView provideAddParticipantsView( IParticipantsView participantsView )
    {
        return participantsView.getAddView();
    }

    @Provides
    IAddRemoteSystemItemsView provideAddRemoteSystemItemsView( IRemoteSystemItemsView remoteSystemItemsView )
    {
        // Resolved through provideRemoteSystemItemsView, so the add view comes from the page's
        // remote system items section.
        return remoteSystemItemsView.getAddView();
    }

    @Provides
    IAddChecklistsView provideAddChecklistsView( IChecklistView checklistView )
    {
        // Resolved through provideChecklistView, so the add view comes from the page's checklist
        // section.
        return checklistView.getAddView();
    }

    @Provides
    IPCFView providePCFView( IReviewSummaryView reviewView )
    {
        return reviewView.getPCF();
    }

    @Provides
    IDefectLogView provideDefectLogView( IReviewSummaryView reviewSummaryView ) {
        return reviewSummaryView.getDefectLog();
    }

    @Provides
    IGeneralChatView provideChatView( IReviewSummaryView reviewView )
    {
        return reviewView.getChat();
    }

    @Provides
    IMaterialsView provideMaterialsView( IReviewSummaryView reviewView )
    {
        return reviewView.getMaterials();
    }
}
