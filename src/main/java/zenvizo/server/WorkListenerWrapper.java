/*
 * Passes each work event on to an optional wrapped listener, skipping it when that listener is
 * null; on completion it also tells the work manager, so the manager sees finished work even when
 * there is no listener.
 */
package zenvizo.server;

import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;

public class WorkListenerWrapper implements WorkListener {

	WorkManager mgr;
	WorkListener workListener;

	public WorkListenerWrapper(WorkManager wm, WorkListener wl) {
		mgr = wm;
		workListener = wl;
	}

	public void workAccepted(WorkEvent evt) {
		if (workListener != null)
			workListener.workAccepted(evt);
	}

	public void workRejected(WorkEvent evt) {
		if (workListener != null)
			workListener.workRejected(evt);
	}

	public void workStarted(WorkEvent evt) {
		if (workListener != null)
			workListener.workStarted(evt);
	}

	/**
	 * The listener hears first, then the manager; mgr must be a WorkManagerImpl or the cast throws
	 * ClassCastException.
	 */
	public void workCompleted(WorkEvent evt) {
		if (workListener != null)
			workListener.workCompleted(evt);
		((WorkManagerImpl) mgr).workCompleted(evt.getWork());
	}

}
