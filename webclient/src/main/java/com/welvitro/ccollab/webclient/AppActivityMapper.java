/*
 * Maps each navigation Place to the Activity that shows it, mostly behind GWT.runAsync split
 * points. For most places getActivity returns an ActivityDelegate at once and fills it with the
 * real activity only when the code fragment loads. Fragment load failures go to the injector's
 * error handler, and the delegate is then never filled. The mapper keeps one review summary
 * activity and one materials accessor between calls. Opening a file of a review pauses that
 * summary and reuses its file-version list, so going back to the same review resumes it instead of
 * creating a new one.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.webclient.activity.ActivityDelegate;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.place.AdminPlace;
import com.welvitro.ccollab.webclient.place.DashboardPlace;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.place.LoginPlace;
import com.welvitro.ccollab.webclient.place.LogoutPlace;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.place.StarterPagePlace;
import com.welvitro.ccollab.webclient.reviewfile.IReviewMaterialsAccessor;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileActivity;
import com.welvitro.ccollab.webclient.reviewsummary.IReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.starterPage.StarterPageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An ActivityMapper associates each Place with its corresponding {@link Activity}
 */
@Singleton
public class AppActivityMapper implements ActivityMapper {
    /**
     * Single source of activities, activity factories, the server API and the error handler for
     * every branch below.
     */
    private final CollabGinjector injector;

    @Inject
    public AppActivityMapper(CollabGinjector injector) {
        this.injector = injector;
    }

    @Override
    public Activity getActivity(final Place place) {
        // Created before the type checks; the legacy branch discards it because that activity is
        // built synchronously.
        final ActivityDelegate activity = new ActivityDelegate(place);
        if (place instanceof LegacyUIPlace) {
            return new LegacyUIActivity((LegacyUIPlace) place);
        }
        if (place instanceof DashboardPlace) {
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                public void onSuccess() {
                    activity.initDelegate(injector.getDashboardActivity());
                }
            });
            return activity;
        }
        if (place instanceof LogoutPlace) {
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                public void onSuccess() {
                    activity.initDelegate(injector.getLogoutActivity());
                }
            });
            return activity;
        }
        if (place instanceof ReviewSummaryPlace) {
            final int reviewId = ((ReviewSummaryPlace)place).getReviewId();
            // A cached summary for another review, or a stopped one, is stopped if still running
            // and dropped. For example, with review 7 cached and running, a place for review 9
            // force-stops 7, and getReviewSummaryActivity then creates a new summary for 9.
            if (!isReviewSummaryCached(reviewId)) {
                if (cachedReviewSummary != null && !cachedReviewSummary.isStopped()) {
                    cachedReviewSummary.forceStop();
                }
                cachedReviewSummary = null;
            }
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                public void onSuccess() {
                    // The cache check happens again when the fragment loads, so an activity for
                    // the same review that is still running is reused rather than rebuilt.
                    activity.initDelegate((ReviewSummaryActivity) getReviewSummaryActivity(reviewId));
                }
            });
            return activity;
        }
        if (place instanceof ReviewFilePlace) {
            // Any cached summary is paused, not stopped, while a file view is shown, so its state
            // and file list survive for the return trip.
            if (cachedReviewSummary != null) {
                cachedReviewSummary.pause();
            }
            final ReviewFilePlace reviewFilePlace = (ReviewFilePlace)place;
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                public void onSuccess() {
                    ReviewFileActivity.IReviewFileActivityFactory factory = injector.getReviewFileActivityFactory();
                    // The materials accessor is built inside the callback, so it sees the cached
                    // summary as it is when the fragment arrives.
                    ReviewFileActivity reviewFileActivity = factory.create(reviewFilePlace.getReviewId(),
                            reviewFilePlace.getVersionId(), reviewFilePlace.getLocator(),
                            reviewFilePlace.isPromote(), getReviewMaterialsAccessor(reviewFilePlace.getReviewId()));
                    reviewFileActivity.setFromCommentLocationLinks(reviewFilePlace.getFromCommentLocationLinks());
                    // Overlay mode comes from the cached summary of this review; with none cached,
                    // overlay is off.
                    if (cachedReviewSummary != null && cachedReviewSummary.getReviewId() == reviewFilePlace.getReviewId()) {
                        reviewFileActivity.setOverlayMode(cachedReviewSummary.isOverlayMode());
                    } else {
                        reviewFileActivity.setOverlayMode(false);
                    }

                    activity.initDelegate(reviewFileActivity);
                }
            });
            return activity;
        }
        // Each helper starts the async load and returns true only when the place is its type,
        // which ends the chain.
        if (processAdminPlace(place, activity)) {
            return activity;
        }
        if (processLoginPlace(place, activity)) {
            return activity;
        }
        if (processStarterPagePlace(place, activity)) {
            return activity;
        }
        // An unrecognised place gets no activity at all.
        return null;
    }

    /**
     * After the fragment loads, a second async call fetches the current user. Administrators get
     * the admin activity; other users, and any failure of that call, get the dashboard instead.
     */
    private boolean processAdminPlace(Place place, final ActivityDelegate activity) {
        if (place instanceof AdminPlace) {
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                @Override
                public void onSuccess() {
                    IUnversionedClientApiAsync api = injector.getApi();
                    api.getCurrentUser(new AsyncCallback<User>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            activity.initDelegate(injector.getDashboardActivity());
                        }

                        @Override
                        public void onSuccess(User currentUser) {
                            if (currentUser.isAdministrator()) {
                                activity.initDelegate(injector.getAdminActivity());
                            } else {
                                activity.initDelegate(injector.getDashboardActivity());
                            }
                        }
                    });
                }
            });
            return true;
        }
        return false;
    }

    private boolean processStarterPagePlace(Place place, final ActivityDelegate activity) {
        if (place instanceof StarterPagePlace) {
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                @Override
                public void onSuccess() {
                    StarterPageActivity starterActivity = injector.getStarterPageActivity();
                    activity.initDelegate(starterActivity);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The place is handed to the login activity before it fills the delegate, so the activity
     * holds the place's data before it is started.
     */
    private boolean processLoginPlace(final Place place, final ActivityDelegate activity) {
        if (place instanceof LoginPlace) {
            GWT.runAsync(new RunAsyncDefaultErrorCallback() {
                @Override
                public void onSuccess() {
                    LoginActivity loginActivity = injector.getLoginActivity();
                    loginActivity.setLoginPlace((LoginPlace) place);
                    activity.initDelegate(loginActivity);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * At most one summary is cached. It is replaced when a place for a different review arrives or
     * when it has stopped.
     */
    private IReviewSummaryActivity cachedReviewSummary;
    /**
     * Rebuilt on every getReviewMaterialsAccessor call and cleared whenever a new summary is
     * created.
     */
    private IReviewMaterialsAccessor cachedMaterialsAccessor;

    /**
     * A new summary starts with an empty files cache, and the old accessor is dropped, so file
     * versions from a previous review are never reused.
     */
    private IReviewSummaryActivity getReviewSummaryActivity(int reviewId) {
        if (!isReviewSummaryCached(reviewId)) {
            ReviewSummaryActivity.IReviewSummaryActivityFactory factory = injector.getReviewSummaryActivityFactory();
            cachedReviewSummary = factory.create(reviewId);
            cachedMaterialsAccessor = null;
            cachedReviewSummary.setFilesCache(null);
        }
        return cachedReviewSummary;
    }

    /**
     * Counts as cached only if non-null, not stopped and for the same review id; every cache
     * decision in this class goes through this check.
     */
    private boolean isReviewSummaryCached(int reviewId) {
        return cachedReviewSummary != null && !cachedReviewSummary.isStopped()
            && cachedReviewSummary.getReviewId() == reviewId;
    }

    /**
     * Builds two layers. The inner source reads versions from the summary held in memory when that
     * summary is cached, its files are loaded and it is in overlay mode; otherwise it asks the
     * server. The outer accessor keeps the first result. For example, with review 5 cached but not
     * in overlay mode, the first loadFileVersions calls getReviewSummaryFileVersions(5) and stores
     * the list. The next call answers from that list without a request.
     */
    private IReviewMaterialsAccessor getReviewMaterialsAccessor(final int reviewId) {
        cachedMaterialsAccessor = null;

        final IReviewMaterialsAccessor materialsAccessor;
        if (isReviewSummaryCached(reviewId) && cachedReviewSummary.isFilesLoaded() && cachedReviewSummary.isOverlayMode()) {
            final IReviewSummaryActivity reviewSummary = cachedReviewSummary;
            materialsAccessor = new IReviewMaterialsAccessor() {
                @Override
                public int getReviewId() {
                    return reviewSummary.getReviewId();
                }

                @Override
                public void loadFileVersions(AsyncCallback<List<Integer>> callback) {
                    // Answers synchronously; the callback runs before loadFileVersions returns.
                    callback.onSuccess(reviewSummary.getFileVersions(true));
                }
            };
        } else {
            materialsAccessor = new IReviewMaterialsAccessor() {
                @Override
                public int getReviewId() {
                    return reviewId;
                }

                @Override
                public void loadFileVersions(AsyncCallback<List<Integer>> callback) {
                    // The bridge only changes the declared type; the ArrayList from the server is
                    // passed through as is.
                    injector.getApi().getReviewSummaryFileVersions(reviewId, new AsyncCallbackBridge<List<Integer>, ArrayList<Integer>>(callback) {
                        @Override
                        protected List<Integer> convertResult(ArrayList<Integer> result) {
                            return result;
                        }
                    });
                }
            };
        }

        cachedMaterialsAccessor = new IReviewMaterialsAccessor() {
            // Evaluated once when the accessor is built. It starts from the summary's cached list
            // when that summary is for this review, and from null otherwise.
            private List<Integer> filesCache = isReviewSummaryCached(reviewId) ? cachedReviewSummary.getFilesCache() : null;

            @Override
            public void loadFileVersions(AsyncCallback<List<Integer>> callback) {
                if (filesCache != null) {
                    callback.onSuccess(filesCache);
                    return;
                }

                // Wraps the caller's callback so that a successful result is recorded before it is
                // passed on.
                callback = new AsyncCallbackWrapper<List<Integer>>(callback) {
                    @Override
                    public void onSuccess(List<Integer> result) {
                        filesCache = result;
                        // Checked again at response time because the summary may have been stopped
                        // or replaced while the request was in flight.
                        if (isReviewSummaryCached(reviewId)) {
                            cachedReviewSummary.setFilesCache(result);
                        }
                        super.onSuccess(result);
                    }
                };
                materialsAccessor.loadFileVersions(callback);
            }

            @Override
            public int getReviewId() {
                return materialsAccessor.getReviewId();
            }
        };
        return cachedMaterialsAccessor;
    }

    /**
     * Shared failure path for every split point here: the load error goes to the injector's error
     * handler, and the ActivityDelegate stays unfilled.
     */
    private abstract class RunAsyncDefaultErrorCallback implements RunAsyncCallback {
        @Override
        public void onFailure(Throwable reason) {
            injector.getCallbackFactory().onError(reason);
        }
    }

}
