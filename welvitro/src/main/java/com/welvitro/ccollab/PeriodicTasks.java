package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager;
import com.welvitro.ccollab.datamodel.periodic.PeriodicTaskManager;
import com.welvitro.ccollab.statistic.PeriodicTaskUsersActivityStatistic;

/**
 * Class is single point of interaction with process running on server periodically.
 */
public final class PeriodicTasks {
	/**
	 * The first call creates the manager and registers the statistic and monitoring tasks; later calls restart
	 * that same manager.
	 */
	public static synchronized void startPeriodicTasks() {
		if (taskManager == null) {
			taskManager = new PeriodicTaskManager(CollabReusable.getEngineManager());
			taskManager.addPeriodicTask(new PeriodicTaskUsersActivityStatistic());
			taskManager.addPeriodicTask(ApplicationStateCacheManager.INSTANCE);
		}

		taskManager.startPeriodicTasks();
	}

	public static synchronized void stopPeriodicTasks() {
		// A stop before any start does nothing.
		if (taskManager != null) {
			taskManager.stopPeriodicTasks();
		}
	}

	private static PeriodicTaskManager taskManager = null;
}
