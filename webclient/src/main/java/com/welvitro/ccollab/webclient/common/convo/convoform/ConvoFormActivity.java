/*
 * Presents the add/edit comment form for one conversation, driven by a refresh context that holds
 * the conversation model. start stores the context and binds the inherited presenter logic to a
 * sub-context built from the conversation's provider. onStop unbinds it and drops the context.
 * getLocation and getPlace read the model and the version given to setCurrentVersion, and they use
 * the context without a null check, so they are only usable between start and onStop.
 */
package com.welvitro.ccollab.webclient.common.convo.convoform;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedConversationProvider;
import com.welvitro.ccollab.datamodel.client.unversioned.LocationConverter;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.activity.SubActivity;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormPresenter;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;

/**
 * Presenter for conversation form UI elements
 */
public class ConvoFormActivity extends AbstractConvoFormPresenter implements SubActivity<IModelRefreshContext<IConversation>>
{
    public interface IConvoFormActivityFactory
    {
        ConvoFormActivity create(IConvoFormView view);
    }

    /**
     * Set in start and cleared in onStop; getConversation returns null while it is unset.
     */
    private IModelRefreshContext<IConversation> context;
    /**
     * Null means the form is not tied to a file version, which sends getPlace to the review
     * summary and gives getLocation a null version id.
     */
    private IVersion currentVersion;

    @Inject
    public ConvoFormActivity(@Assisted IConvoFormView view,
                             DefectFormPresenter.IDefectFormPresenterFactory defectFormFactory,
                             IUnversionedClientSystemGlobals systemGlobals,
                             IUnversionedClientApiAsync api,
                             IErrorHandler errorHandler,
                             AppPlaceHistoryMapper placeHistoryMapper)
    {
        super(view, defectFormFactory, systemGlobals, api, errorHandler, placeHistoryMapper);
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<IConversation> context)
    {
        this.context = context;
        IConversation convo = context.getModel();
        // The provider is cast to the unversioned type, so start fails with a ClassCastException
        // for any other provider.
        super.bind(new SubModelRefreshContext<>(context, (IUnversionedConversationProvider) convo.getConversationProvider()));
    }

    /**
     * Returns null for any context and never inspects it.
     */
    public String mayStop(IModelRefreshContext<IConversation> context)
    {
        return null;
    }

    public void onStop(IModelRefreshContext<IConversation> context)
    {
        super.unbind();
        this.context = null;
    }

    protected IConversation getConversation()
    {
        if (this.context != null)
        {
            return this.context.getModel();
        }
        return null;
    }

    @Override
    protected Location getLocation()
    {
        IConversation model = this.context.getModel();
        ILocator locator = model.getNewCommentLocator(currentVersion);
        // The same null version is also passed to getNewCommentLocator above.
        Integer versionId = (currentVersion == null) ? null : currentVersion.getId();
        return LocationConverter.convert(model.getConversationProvider().getReviewId(), versionId, locator);
    }

    /**
     * @return a client-side Place referring to the location of the model.
     */
    @Override
    protected Place getPlace()
    {
        IConversation model = this.context.getModel();
        int reviewId = model.getConversationProvider().getReviewId();
        // Example: origin version 0 and current version id 7 give ReviewFilePlace(reviewId, 7,
        // originLocator, true); origin version 4 gives version 4 instead.
        if (currentVersion == null)
        {
            return new ReviewSummaryPlace(reviewId);
        }
        int originVersion = model.getOriginVersionId();
        return new ReviewFilePlace(reviewId,
                                   originVersion != 0 ? model.getOriginVersionId() : currentVersion.getId(),
                                   model.getOriginLocator(),
                                   true);
    }

    public void setCurrentVersion(IVersion currentVersion)
    {
        this.currentVersion = currentVersion;
    }

    /**
     * Ends the spinner that the view shows before calling the presenter.
     */
    public void updateFinished()
    {
        view.hideUpdateIndicator();
    }
}
