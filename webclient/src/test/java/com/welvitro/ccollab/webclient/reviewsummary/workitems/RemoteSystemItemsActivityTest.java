/*
 * Builds RemoteSystemItemsActivity with Stubs proxies and a counting add activity, and checks how
 * the add activity is started and stopped as the section's edit mode and lifecycle change. A GWT
 * bridge is installed so that GWT.create of SchedulerImpl yields a scheduler that drops finally
 * commands. The counter rises in start and falls in onStop, so it shows how many times the add
 * activity is running. dropTheBridge clears the bridge after each test.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.impl.SchedulerImpl;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GWTBridge;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.add.AddRemoteSystemItemsActivity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static com.welvitro.ccollab.webclient.reviewsummary.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The section's add activity runs while the section is in edit mode; the view, the model and the
 * services stand in as proxies that answer nothing, and scheduled commands are dropped.
 */
class RemoteSystemItemsActivityTest {

    /**
     * Counts starts minus stops; the overridden start and onStop touch only this counter.
     */
    static class CountingAddActivity extends AddRemoteSystemItemsActivity {
        int running;

        CountingAddActivity() {
            // Never runs in the test, because the instance is allocated without a constructor.
            super(null, null, null, null);
        }

        @Override
        public void start(EventBus eventBus, IModelRefreshContext context) {
            running++;
        }

        @Override
        public void onStop(IModelRefreshContext context) {
            running--;
        }
    }

    @AfterEach
    void dropTheBridge() {
        // Clears the static bridge so that it does not reach tests run afterwards.
        GWT.setBridge(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theAddActivityRunsOnceInEditModeAndStopsWithTheSection() throws Exception {
        // create returns null for every type other than SchedulerImpl.
        GWT.setBridge(new GWTBridge() {
            @Override
            public <T> T create(Class<?> type) {
                // scheduleFinally drops its command, so nothing deferred runs during the test.
                return type == SchedulerImpl.class ? (T) new SchedulerImpl() {
                    @Override
                    public void scheduleFinally(Scheduler.ScheduledCommand command) {
                    }
                } : null;
            }

            @Override
            public String getVersion() {
                return "";
            }

            @Override
            public boolean isClient() {
                return false;
            }

            @Override
            public void log(String message, Throwable e) {
            }
        });
        // Made without its constructor, which needs the add view's widgets.
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance runs no constructor: running starts at 0 from its field default and the
        // superclass fields stay null.
        CountingAddActivity addActivity = (CountingAddActivity) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(CountingAddActivity.class);
        RemoteSystemItemsActivity activity = new RemoteSystemItemsActivity(stub(IRemoteSystemItemsView.class),
                stub(IUnversionedClientApiAsync.class), stub(IErrorHandler.class), stub(IUnversionedClientSystemGlobals.class), addActivity, stub(IWebclientResources.class));
        IModelRefreshContext context = stub(IModelRefreshContext.class);

        // Starts the section first, then switches on edit mode, which must start the add activity
        // exactly once.
        activity.start(new SimpleEventBus(), context);
        activity.setEditMode(true);
        assertEquals(1, addActivity.running);
        // Stopping the section must stop the add activity, bringing the count back to 0.
        activity.onStop(context);
        assertEquals(0, addActivity.running);
        // The section was left in edit mode, so starting it again starts the add activity again.
        activity.start(new SimpleEventBus(), context);
        // After the restart the count returns to 1, not 2.
        assertEquals(1, addActivity.running);
    }
}
