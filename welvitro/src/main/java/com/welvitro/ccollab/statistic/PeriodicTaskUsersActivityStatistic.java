/*
 * Periodic task that, on each run, asks StatisticCollectionSystemService to register a users
 * activity event with the engine it was given; it asks for no initial delay and two hours between
 * runs.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.periodic.IPeriodicTask;

public class PeriodicTaskUsersActivityStatistic
        implements IPeriodicTask {

    private static final String TASK_TITLE = "Sending users activity metrics to the statistic collection system";

    /** <p>Execution period. Hours dimension.</p> */
    private static final int EXECUTION_PERIOD_HOURS = 2;


    @Override
    public String getTitle() {
        return TASK_TITLE;
    }

    @Override
    public void run(Engine engine) {
        StatisticCollectionSystemService.registerUsersActivityEvent(engine);
    }

    @Override
    public long getTimeBetweenRuns(Engine engine) {
        // specify delay between runs
        long delay = EXECUTION_PERIOD_HOURS * 1000 * 60 * 60; // hours to milliseconds
        // 2 * 1000 * 60 * 60 = 7,200,000 ms, computed in int before widening to long, well under
        // the int limit.
        return delay;
    }

    @Override
    public long getInitialDelay(Engine engine) {
        return 0;
    }
}
