package com.welvitro.extjs.progress;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.utils.Hashing;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor for server side processing, a lightweight
 * alternative to the Eclipse implementation.
 */
@ThreadSafe
@Mutable
public final class ServerProgressMonitor implements IProgressMonitor
{
	/*package*/ ServerProgressMonitor() { this( null ); }
	
	/** Uses the given GUID, or generates a new one when it is empty. */
	ServerProgressMonitor(String monitorGuid)
	{
		// Null and empty both trigger a generated id.
		if ( StringUtils.isEmpty(monitorGuid) )
			guid = Hashing.getGuid();
		else
			guid = monitorGuid;
	}
	
	/** A unique id for the job, constant for the lifetime of the monitor */
	public synchronized String getId() { return guid; }
	
	/**
	 * Whether done() was called for this task.
	 */
	public synchronized boolean isDone() { return doneCalled; }
	
	/** @return the percentage of task completion, between 0 .. 100 */
	public synchronized int getPercentDone()
	{
		// it can be not ready to start for a second or 2 in the job
		if ( totalWork == 0 )
			return 0;
		
		if ( doneCalled )
			return 100;
		
		// do the math:
		double amountWorked;
		// A totalWork of -1 marks a task with no known end.
		if ( totalWork == -1 )
		{
			// infinite task, we can't tell progress except by adding to the time worked
			// and normalizing onto the range [0, 1]
			// so we use a normalized atan curve to do the math for each worked value...
			
			amountWorked = getProgressOfUnknown(doneWork);
		}
		else
		{
			// doneWork is a double, so this stays fractional. For example, 50 of 200 gives 0.25,
			// which is 25%.
			amountWorked = doneWork / totalWork;
		}
		
		long percentageWorked = Math.round(100 * amountWorked);
		
		// recognize that whenever it isn't done, but has thought it started, the % done shall
		// be between 1 and 99
		percentageWorked = Math.max(percentageWorked, 1);
		percentageWorked = Math.min(percentageWorked, 99);
		
		return (int)percentageWorked;
	}
	
	/** @return the name for the task from beginTask or setTaskName */
	public synchronized String getTaskName() { return taskName; }
	
	/** @return the name for the subtask from subTask */
	public synchronized String getSubTaskName() { return subTaskName; }
	
	// trivial impl of the IProgressMonitor interface
	public synchronized void beginTask(String name, int totalWork)
	{
		// Resets doneWork but not doneCalled or canceled.
		taskName = name;
		this.totalWork = totalWork;
		doneWork = 0;
	}
	
	public synchronized void done()
	{
		doneCalled = true;
	}
	
	/** @param work the worked unit, for infinite tasks use any increasing positive value */
	public synchronized void internalWorked(double work)
	{
		if ( totalWork == -1 )
			doneWork += work;
		else
			// cap work at the total
			doneWork = Math.min(work+doneWork, totalWork);
	}
	
	public synchronized boolean isCanceled() { return canceled; }

	/** Intentionally monotonic */
	public synchronized void setCanceled(boolean value) { canceled = canceled || value; }
	
	public synchronized void setTaskName(String name)
	{
		taskName = name;
	}
	
	public synchronized void subTask(String name)
	{
		// Blank names are ignored, so the previous subtask name stays.
		if ( StringUtils.isNotBlank(name) )
			subTaskName = name;
	}
	
	public synchronized void worked(int work) { internalWorked(work); }
	
	/**
	 * Provides an asymptotic curve to approximate displaying a progress bar
	 * @param x the position on the arctangent curve 
	 * @return the y position of the normalized arctangent curve.
	 */
	private static double getProgressOfUnknown(double x)
	{
		// normalize to 1000, this seems appropriate. 
		x /= 1000;
		
		double y = Math.atan(x);
		
		// atan approaches pi/2, normalize onto [0 .. 1)
		y /= Math.PI / 2;
		
		return y;
	}

	private final String guid;
	private String taskName;
	private String subTaskName;
	private int totalWork;
	private double doneWork;
	private boolean doneCalled;
	private boolean canceled;
}
