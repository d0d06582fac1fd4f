package com.welvitro.ccollab.webclient.activity;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.ResettableEventBus;
import com.google.gwt.event.shared.UmbrellaException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An implementation of {@link SubActivity} which forwards its invocations to an underlying
 * {@code SubActivity} instance. The underlying {@code SubActivity} instance can thereafter
 * be swapped out using {@link #changeDelegate(SubActivity)}.
 *
 * @see SubActivity
 */
public class SubActivityWrapper<C> implements SubActivity<C> {

    /**
     * Never null: starts as the shared no-op instance, and changeDelegate substitutes that
     * instance when given null.
     */
    private SubActivity<C> delegate = nullSubActivity();
    private EventBus eventBus = null;
    private ResettableEventBus resettableEventBus = null;
    private C context = null;
    private boolean running = false;

    @Override
    public String mayStop(C context) {
        // Records the latest context so a later changeDelegate stops and starts delegates with it.
        this.context = context;
        return delegate.mayStop(context);
    }

    @Override
    public void onStop(C context) {
        // Cleared before the delegate runs so the flag reads stopped even if the delegate's onStop
        // throws.
        running = false;
        this.context = context;
        delegate.onStop(context);
    }

    @Override
    public void start(EventBus eventBus, C context) {
        running = true;
        this.eventBus = eventBus;
        // Each start wraps the outer bus in a new resettable bus, so changeDelegate can remove
        // exactly the delegate's handlers without touching others on the outer bus.
        this.resettableEventBus = new ResettableEventBus(eventBus);
        this.context = context;
        delegate.start(resettableEventBus, context);
    }

    /**
     * Replaces the underlying delegate {@link SubActivity} instance with
     * a new instance. The old delegate's {@code onStop()} method will be called.
     * The new delegate's {@code start()} method will then be applied.
     * If the incoming delegate's value is {@code null}, a null {@code SubActivity} will
     * be substituted.
     *
     * <p>
     *   Note that the {@code onStop()} and {@code start()} calls will be wrapped in
     *   {@code try}/{@code catch} blocks to ensure they get called in order, even
     *   if an error is thrown inside the first one. If errors occur in both of these
     *   calls, they will be grouped in a single {@code UmbrellaException}.
     * </p>
     */
    public void changeDelegate(SubActivity<C> newDelegate) {

        Throwable caughtOnStop = null;
        Throwable caughtOnStart = null;

        // When not running, only the delegate is replaced; the new one is started by the next
        // start().
        if (running) {

            /*
                We reset the event bus here, which will clear out all of the
                old delegate's registrations.
            */
            resettableEventBus.removeHandlers();

            try {
                /*
                    Stop the old delegate.
                */
                onStop(context);

            }
            catch (Throwable t) {
                caughtOnStop = t;
            }
            finally {
                /*
                    Again, ensure that we clean up. This reset is to make sure that any
                    listeners registered in the old delegate's onStop() implementation are
                    removed.

                    The running flag must be restored to true here since it was cleared by
                    the onStop() call.
                */
                resettableEventBus.removeHandlers();
                running = true;
            }
        }

        /*
            This is the replacement step.

            It's important to note that, unlike in a real Activity instance, this
            substitution is NOT atomic. That is, there will be a moment when the
            new delegate object is live ( after its constructor is called and
            during its start() method), when the old delegate has already been
            shut down.

            This could obviously lead to errors if the new delegate's operation
            conflicts with the old delegate's operation.
        */

        delegate = newDelegate == null ? SubActivityWrapper.<C>nullSubActivity() : newDelegate;

        // This is true whenever it was true on entry, because the finally block above restores it.
        if (running) {
            try {
                /*
                    Now start the new delegate.
                */
                start(eventBus, context);
            }
            catch (Throwable t) {
                caughtOnStart = t;
            }
        }

        if (caughtOnStart != null || caughtOnStop != null) {
            // Insertion order puts the stop error before the start error, and the same Throwable
            // caught twice is listed once.
            Set<Throwable> causes = new LinkedHashSet<Throwable>();
            if (caughtOnStop != null) {
                causes.add(caughtOnStop);
            }
            if (caughtOnStart != null) {
                causes.add(caughtOnStart);
            }
            throw new UmbrellaException(causes);
        }
    }

    /**
     * One shared no-op instance serves every type parameter; its start ignores both of its
     * arguments.
     */
    @SuppressWarnings("unchecked")
    private static <T> SubActivity<T> nullSubActivity() {
        return (SubActivity<T>) NULL_SUB_ACTIVITY;
    }

    private static final SubActivity<Object> NULL_SUB_ACTIVITY =
       new AbstractSubActivity<Object>() {
           @Override
           public void start(EventBus eventBus, Object context) {
           }
       };

}
