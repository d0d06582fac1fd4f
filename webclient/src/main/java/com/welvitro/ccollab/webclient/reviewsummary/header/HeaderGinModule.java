/*
 * Tells GIN how to build the header's per-phase parts. Each of the ten view interfaces is bound to
 * its implementation as a singleton, so every activity of a given phase shares one view instance
 * within the injector. Each of the ten activity factory interfaces is installed as an
 * assisted-injection factory. Its create method combines injected dependencies with the arguments
 * passed to it. These factories are the ones HeaderActivity's constructor receives, so a new phase
 * header needs a view binding, a factory install and a constructor parameter there.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header;

import com.google.gwt.inject.client.AbstractGinModule;
import com.google.gwt.inject.client.assistedinject.GinFactoryModuleBuilder;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.reviewsummary.header.annotating.HeaderAnnotatingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.annotating.HeaderAnnotatingViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.annotating.IHeaderAnnotatingView;
import com.welvitro.ccollab.webclient.reviewsummary.header.finished.HeaderFinishedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.finished.HeaderFinishedViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.finished.IHeaderFinishedView;
import com.welvitro.ccollab.webclient.reviewsummary.header.inspecting.HeaderInspectingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.inspecting.HeaderInspectingViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.inspecting.IHeaderInspectingView;
import com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant.HeaderNonParticipantActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant.HeaderNonParticipantViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant.IHeaderNonParticipantView;
import com.welvitro.ccollab.webclient.reviewsummary.header.planning.HeaderPlanningActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.planning.HeaderPlanningViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.planning.IHeaderPlanningView;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved.HeaderApprovedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved.HeaderApprovedViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved.IHeaderApprovedView;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting.HeaderWaitingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting.HeaderWaitingViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting.IHeaderWaitingView;
import com.welvitro.ccollab.webclient.reviewsummary.header.rework.HeaderReworkActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.rework.HeaderReworkViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.rework.IHeaderReworkView;
import com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor.HeaderReworkNonAuthorActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor.HeaderReworkNonAuthorViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor.IHeaderReworkNonAuthorView;
import com.welvitro.ccollab.webclient.reviewsummary.header.signoff.HeaderSignOffActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.signoff.HeaderSignOffViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.signoff.IHeaderSignOffView;

public class HeaderGinModule extends AbstractGinModule {
    /**
     * Views are bound before the factories are installed, but Guice-style modules resolve bindings
     * after configure finishes, so the order inside this method does not matter.
     */
    protected void configure() {
        // Singleton scope means the same widget is reused each time the phase's activity is
        // created again, so an activity must refill the view rather than expect a fresh one.
        bind(IHeaderPlanningView.class).to(HeaderPlanningViewImpl.class).in(Singleton.class);
        bind(IHeaderAnnotatingView.class).to(HeaderAnnotatingViewImpl.class).in(Singleton.class);
        bind(IHeaderInspectingView.class).to(HeaderInspectingViewImpl.class).in(Singleton.class);
        bind(IHeaderWaitingView.class).to(HeaderWaitingViewImpl.class).in(Singleton.class);
        bind(IHeaderApprovedView.class).to(HeaderApprovedViewImpl.class).in(Singleton.class);
        bind(IHeaderReworkView.class).to(HeaderReworkViewImpl.class).in(Singleton.class);
        bind(IHeaderReworkNonAuthorView.class).to(HeaderReworkNonAuthorViewImpl.class).in(Singleton.class);
        bind(IHeaderFinishedView.class).to(HeaderFinishedViewImpl.class).in(Singleton.class);
        bind(IHeaderSignOffView.class).to(HeaderSignOffViewImpl.class).in(Singleton.class);
        bind(IHeaderNonParticipantView.class).to(HeaderNonParticipantViewImpl.class).in(Singleton.class);

        // GinFactoryModuleBuilder generates the implementation of each factory interface from its
        // create signature, and constructor parameters matching those arguments are filled from
        // the call rather than from the injector.
        install(new GinFactoryModuleBuilder().build(HeaderPlanningActivity.HeaderPlanningActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderAnnotatingActivity.HeaderAnnotatingActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderInspectingActivity.HeaderInspectingActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderWaitingActivity.HeaderWaitingActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderApprovedActivity.HeaderApprovedActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderReworkActivity.HeaderReworkActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderReworkNonAuthorActivity.HeaderReworkNonAuthorActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderFinishedActivity.HeaderFinishedActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderSignOffActivity.HeaderSignOffActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(HeaderNonParticipantActivity.HeaderNonParticipantActivityFactory.class));
    }
}
