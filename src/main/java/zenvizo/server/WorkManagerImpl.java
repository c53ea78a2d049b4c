package zenvizo.server;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;

/**
 * Work manager given to resource adapters. doWork runs the work on the
 * caller's thread; startWork and scheduleWork run it on a new daemon
 * thread, startWork returning once it has started. Listener events go
 * through a WorkListenerWrapper, which reports completion back here.
 */
public class WorkManagerImpl implements WorkManager
{
	static int seq;

	public WorkManagerImpl()
	{
	}

	public void doWork(Work work) throws WorkException
	{
		doWork(work, INDEFINITE, null, null);
	}

	public void doWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener)
	throws WorkException
	{
		WorkListenerWrapper wl = accept(work, listener);
		WorkException failure = execute(work, wl);
		if (failure != null)
			throw failure;
	}

	public long startWork(Work work) throws WorkException
	{
		return startWork(work, INDEFINITE, null, null);
	}

	/**
	 * @return the time in ms the work waited before starting
	 */
	public long startWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener)
	throws WorkException
	{
		long begin = System.currentTimeMillis();
		Runner runner = new Runner(work, accept(work, listener));
		synchronized (runner)
		{
			runner.start();
			while (!runner.started)
			{
				try
				{
					runner.wait();
				}
				catch (InterruptedException x)
				{
				}
			}
		}
		return System.currentTimeMillis() - begin;
	}

	public void scheduleWork(Work work) throws WorkException
	{
		scheduleWork(work, INDEFINITE, null, null);
	}

	public void scheduleWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener)
	throws WorkException
	{
		new Runner(work, accept(work, listener)).start();
	}

	/**
	 * Told by the WorkListenerWrapper when a work has completed; no work is
	 * kept here, so there is nothing to release.
	 */
	public void workCompleted(Work work)
	{
	}

	WorkListenerWrapper accept(Work work, WorkListener listener)
	{
		WorkListenerWrapper wl = new WorkListenerWrapper(this, listener);
		wl.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
		return wl;
	}

	/**
	 * Runs the work on the current thread.
	 *
	 * @return the failure of the work, or null
	 */
	WorkException execute(Work work, WorkListenerWrapper wl)
	{
		wl.workStarted(new WorkEvent(this, WorkEvent.WORK_STARTED, work, null));
		WorkException failure = null;
		try
		{
			work.run();
		}
		catch (Throwable t)
		{
			failure = new WorkCompletedException(t.toString());
			failure.initCause(t);
		}
		wl.workCompleted(new WorkEvent(this, WorkEvent.WORK_COMPLETED, work, failure));
		return failure;
	}

	class Runner extends Thread
	{
		Work work;
		WorkListenerWrapper wl;
		boolean started;

		Runner(Work work, WorkListenerWrapper wl)
		{
			super(nextName());
			setDaemon(true);
			this.work = work;
			this.wl = wl;
		}

		public void run()
		{
			synchronized (this)
			{
				started = true;
				notifyAll();
			}
			execute(work, wl);
		}
	}

	static synchronized String nextName()
	{
		return "WorkManager-" + (seq++);
	}
}
