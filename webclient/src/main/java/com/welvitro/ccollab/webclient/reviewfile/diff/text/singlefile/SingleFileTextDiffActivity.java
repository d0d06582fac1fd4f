/*
 * Reuses the single scroll text diff activity unchanged, giving it a private view subclass whose
 * header type can be forced. The public injected constructor creates that view and hands it to a
 * private constructor. The private constructor passes the view to the base and keeps a reference
 * so setDiffHeaderType can reach it later. The header type set there is read each time the view's
 * getHeaderType is called.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.singlefile;

import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll.SingleScrollTextDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll.SingleScrollTextDiffViewImpl;

/**
 * Shows one version of a text file, when there is nothing to compare it with (a file with one
 * version, or the same version on both sides). It is shown like a single scroll diff, with its
 * own view, whose header is the one the file screen sets.
 */
public class SingleFileTextDiffActivity extends SingleScrollTextDiffActivity {

    private final SingleFileTextDiffView singleFileView;

    @Inject
    public SingleFileTextDiffActivity(IUnversionedClientSystemGlobals systemGlobals,
                                      IUnversionedClientApiAsync api,
                                      IErrorHandler errorHandler,
                                      IMetrics metrics,
                                      ILocalSettingsFactory localSettingsFactory) {
        // Guice uses this constructor. The view is created here rather than injected, so each
        // activity owns its own view.
        this(systemGlobals, api, errorHandler, metrics, localSettingsFactory, new SingleFileTextDiffView());
    }

    private SingleFileTextDiffActivity(IUnversionedClientSystemGlobals systemGlobals,
                                       IUnversionedClientApiAsync api,
                                       IErrorHandler errorHandler,
                                       IMetrics metrics,
                                       ILocalSettingsFactory localSettingsFactory,
                                       SingleFileTextDiffView view) {
        super(systemGlobals, api, errorHandler, metrics, localSettingsFactory, view);
        // The view the base was given is kept here under its own type so that its header field can
        // be set.
        this.singleFileView = view;
    }

    /**
     * Null leaves the header to the orientation, as for a diff.
     */
    public void setDiffHeaderType(IReviewFileView.DiffHeaderType diffHeaderType) {
        // The new type takes effect the next time the header type is read; nothing here redraws
        // the header.
        singleFileView.diffHeaderType = diffHeaderType;
    }

    private static class SingleFileTextDiffView extends SingleScrollTextDiffViewImpl {
        private IReviewFileView.DiffHeaderType diffHeaderType;

        @Override
        public IReviewFileView.DiffHeaderType getHeaderType() {
            // For example, SINGLE_VERSION set here is returned as it is, while null falls back to
            // the single scroll view's own answer.
            return diffHeaderType != null ? diffHeaderType : super.getHeaderType();
        }
    }
}
