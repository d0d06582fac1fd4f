/*
 * Describes a repeating server job: a title used in logs, its work, and its two delays, each read
 * with an engine.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Work the server repeats on a schedule (PeriodicTaskManager runs it).
 */
public interface IPeriodicTask
{
	String getTitle();

	/**
	 * Gets an engine acquired for this run alone; an exception is logged and the next run is still
	 * scheduled.
	 */
	void run( Engine engine );

	/** Milliseconds from the start of the tasks to the first run. */
	long getInitialDelay( Engine engine );

	/** Milliseconds from the end of one run to the start of the next; asked after each run. */
	long getTimeBetweenRuns( Engine engine );
}
