package com.welvitro.ccollab.webclient.common.timer;

import com.google.gwt.user.client.Timer;

/** Implementation of {@link ITimerFactory} that uses a {@link com.google.gwt.user.client.Timer} as
 * the backing Timer.
 */
public class TimerFactoryImpl implements ITimerFactory
{
	@Override
	public ITimer create(final Runnable runnable)
	{
		return new ITimer()
		{

			// One GWT Timer per created ITimer. Its run only forwards to the runnable.
			private Timer timer=new Timer()
			{
				@Override
				public void run()
				{
					runnable.run();

				}
			};

			@Override
			public void schedule(int delayMillis)
			{
				// GWT Timer.schedule cancels a pending run before scheduling again, so repeated
				// calls keep only the latest delay.
				timer.schedule(delayMillis);
			}

			@Override
			public void cancel()
			{
				timer.cancel();
			}
		};
	}

}
