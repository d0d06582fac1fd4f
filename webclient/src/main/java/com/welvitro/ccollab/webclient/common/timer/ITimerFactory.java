package com.welvitro.ccollab.webclient.common.timer;

/** Interface facilitating the creation of {@link ITimer} instances.
 */
public interface ITimerFactory
{
	/**
	 * Each call returns a new timer that runs the given runnable when it fires.
	 */
	public abstract ITimer create(Runnable runnable);
}
