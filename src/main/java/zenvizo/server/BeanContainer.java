/*
 * Base for bean containers that track lifecycle state. isRemoved, which AcpExecution uses to
 * choose state 2, reads it, and reset always returns to INITIAL and reports true.
 */
package zenvizo.server;

import zenvizo.server.deploy.runtime.RtEjb;

abstract class BeanContainer extends Container
{
	static final int INITIAL = 0;
	static final int CREATED = 1;
	static final int REMOVED = 2;

	int state = INITIAL;
	transient String methodSign;

	public BeanContainer()
	{
		super();
	}

	BeanContainer(RtEjb rtso)
	{
		super(rtso);
	}

	boolean isRemoved()
	{
		return state == REMOVED;
	}

	boolean isCreated()
	{
		return state == CREATED;
	}

	boolean reset()
	{
		state = INITIAL;
		return true;
	}
}
