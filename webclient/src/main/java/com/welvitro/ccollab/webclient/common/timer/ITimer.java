package com.welvitro.ccollab.webclient.common.timer;

/** Interface representing a Timer object that performs actions after a specified amount
 * of time.
 */
public interface ITimer
{
	/**
	 * The delay is in milliseconds. cancel stops a pending run.
	 */
	public abstract void schedule(int delayMillis);
	public abstract void cancel();
}
