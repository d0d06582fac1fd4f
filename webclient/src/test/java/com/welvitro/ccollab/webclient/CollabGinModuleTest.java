/*
 * Checks on the JVM with Guice that every getter of CollabGinjector can be given a binding by the
 * root and screen GIN modules. Each GinModule is adapted to a Guice module, and
 * GwtCreatedAndFactories adds what GIN would otherwise make with GWT.create or generate itself.
 * The injector is created in TOOL stage, so bindings are checked but nothing is built. Each
 * getter's return type is then looked up, and the failures are gathered so a single run reports
 * them all.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.inject.client.GinModule;
import com.google.gwt.inject.rebind.adapter.GinModuleAdapter;
import com.google.inject.AbstractModule;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Stage;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.admin.AdminGinModule;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.convo.convodefectlog.ConvoDefectLogActivity;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormActivity;
import com.welvitro.ccollab.webclient.common.convo.convolog.ConvoLogActivity;
import com.welvitro.ccollab.webclient.common.defect.DefectPresenter;
import com.welvitro.ccollab.webclient.common.defect.edit.DefectEditPresenter;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormPresenter;
import com.welvitro.ccollab.webclient.common.refresh.ModelRefreshManager;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileActivity;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileGinModule;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.FileConvoActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.ImageDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryGinModule;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.CustomFieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.HeaderGinModule;
import com.welvitro.ccollab.webclient.reviewsummary.header.annotating.HeaderAnnotatingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.finished.HeaderFinishedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.inspecting.HeaderInspectingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant.HeaderNonParticipantActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.planning.HeaderPlanningActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved.HeaderApprovedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting.HeaderWaitingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.rework.HeaderReworkActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor.HeaderReworkNonAuthorActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.signoff.HeaderSignOffActivity;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.ChangelistPresenter;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.ScmPresenter;
import com.welvitro.ccollab.webclient.reviewsummary.participants.IParticipantsResources;
import com.welvitro.ccollab.webclient.reviewsummary.participants.ParticipantsActivity;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The injector's wiring: every screen and service the injector hands out can be built from the
 * bindings of the root module and the screens' modules. Checked with Guice on the JVM; what GIN
 * leaves to GWT.create (the place mapper, resource bundles, HTML templates) stands in as such,
 * and the assisted factories GIN builds are built here the same way.
 */
class CollabGinModuleTest {

    /**
     * Fills the gaps GIN normally covers. Types GIN would make with GWT.create are bound to
     * providers that return null, which satisfies the binding check because TOOL stage never calls
     * a provider. Every assisted factory interface is installed through FactoryModuleBuilder, the
     * Guice counterpart of GIN's generated factories. A factory left out here shows up as an
     * unbuildable getter, or as a creation error wherever a module depends on it.
     */
    private static final class GwtCreatedAndFactories extends AbstractModule {
        @Override
        protected void configure() {
            bind(AppPlaceHistoryMapper.class).toProvider(() -> null);
            bind(IWebclientResources.class).toProvider(() -> null);
            bind(IParticipantsResources.class).toProvider(() -> null);
            bind(ParticipantsActivity.Templates.class).toProvider(() -> null);
            // Bound like the GWT.create types, so anything that injects the injector itself still
            // resolves.
            bind(CollabGinjector.class).toProvider(() -> null);
            // FactoryModuleBuilder checks the factory's methods against the constructor of the
            // type it returns when the injector is created, so a factory whose methods and
            // constructor no longer match fails here.
            install(new FactoryModuleBuilder().build(ChangelistPresenter.IChangelistPresenterFactory.class));
            install(new FactoryModuleBuilder().build(ConvoDefectLogActivity.IConvoDefectLogActivityFactory.class));
            install(new FactoryModuleBuilder().build(ConvoFormActivity.IConvoFormActivityFactory.class));
            install(new FactoryModuleBuilder().build(ConvoLogActivity.IConvoLogActivityFactory.class));
            install(new FactoryModuleBuilder().build(CustomFieldActivity.ICustomFieldActivityFactory.class));
            install(new FactoryModuleBuilder().build(DefectEditPresenter.IDefectEditPresenterFactory.class));
            install(new FactoryModuleBuilder().build(DefectFormPresenter.IDefectFormPresenterFactory.class));
            install(new FactoryModuleBuilder().build(DefectPresenter.IDefectPresenterFactory.class));
            install(new FactoryModuleBuilder().build(DocumentDiffSideActivity.IDocumentDiffSideActivityFactory.class));
            install(new FactoryModuleBuilder().build(FileConvoActivity.IFileConvoActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderAnnotatingActivity.HeaderAnnotatingActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderApprovedActivity.HeaderApprovedActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderFinishedActivity.HeaderFinishedActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderInspectingActivity.HeaderInspectingActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderNonParticipantActivity.HeaderNonParticipantActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderPlanningActivity.HeaderPlanningActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderReworkActivity.HeaderReworkActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderReworkNonAuthorActivity.HeaderReworkNonAuthorActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderSignOffActivity.HeaderSignOffActivityFactory.class));
            install(new FactoryModuleBuilder().build(HeaderWaitingActivity.HeaderWaitingActivityFactory.class));
            install(new FactoryModuleBuilder().build(ImageDiffActivity.ImageDiffActivityFactory.class));
            install(new FactoryModuleBuilder().build(ImageDiffSideActivity.IImageDiffSideActivityFactory.class));
            install(new FactoryModuleBuilder().build(LoginActivity.ILoginActivityFactory.class));
            install(new FactoryModuleBuilder().build(ReviewFileActivity.IReviewFileActivityFactory.class));
            install(new FactoryModuleBuilder().build(ReviewSummaryActivity.IReviewSummaryActivityFactory.class));
            install(new FactoryModuleBuilder().build(ScmPresenter.IScmPresenterFactory.class));
            install(new FactoryModuleBuilder().build(SpreadsheetDiffSideActivity.ISpreadsheetDiffSideActivityFactory.class));
            // The factory is generic, so a class literal cannot name the instance needed; each
            // TypeLiteral names one type argument, and each of the three gets its own factory
            // binding.
            install(new FactoryModuleBuilder().build(new TypeLiteral<ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewSummary>>() {
            }));
            install(new FactoryModuleBuilder().build(new TypeLiteral<ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewFile>>() {
            }));
            install(new FactoryModuleBuilder().build(new TypeLiteral<ModelRefreshManager.IModelRefreshManagerFactory<IDashboardData>>() {
            }));
        }
    }

    @Test
    void everythingTheInjectorHandsOutCanBeBuilt() {
        List<com.google.inject.Module> modules = new ArrayList<>();
        for (GinModule module : new GinModule[] {new CollabGinModule(), new AdminGinModule(), new ReviewSummaryGinModule(),
                new HeaderGinModule(), new ReviewFileGinModule()}) {
            // GinModuleAdapter replays a GIN module's bindings into Guice, so the production
            // modules are used as they are.
            modules.add(new GinModuleAdapter(module));
        }
        modules.add(new GwtCreatedAndFactories());
        // In TOOL stage the injector checks the whole binding graph but creates no instances and
        // no eager singletons. Errors in explicit bindings throw here, which fails the test before
        // the loop runs.
        Injector injector = Guice.createInjector(Stage.TOOL, modules);

        List<String> unbuildable = new ArrayList<>();
        // getDeclaredMethods returns only the methods declared on CollabGinjector itself, so
        // getters inherited from superinterfaces are not checked.
        for (Method getter : CollabGinjector.class.getDeclaredMethods()) {
            try {
                // The generic return type keeps its type arguments, so a parameterised getter is
                // looked up with its exact type. getBinding tries a just-in-time binding when no
                // explicit one exists and throws ConfigurationException when it cannot make one,
                // for example for an unbound interface.
                injector.getBinding(Key.get(getter.getGenericReturnType()));
            } catch (ConfigurationException e) {
                // Failures are collected rather than thrown, so one run lists every unbuildable
                // getter.
                unbuildable.add(getter.getName() + ": " + e.getMessage());
            }
        }
        // Comparing with an empty list puts every collected failure message into the assertion
        // error.
        assertEquals(new ArrayList<String>(), unbuildable);
    }
}
