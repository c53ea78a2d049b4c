package zenvizo.connector.in;

import zenvizo.connector.cci.ActivationListener;

/**
 * Static bridges into the inbound connector classes.
 */
public final class DelegateConIn
{
	private DelegateConIn()
	{
	}

	public static void setActivationListener(AbstractActivationSpec spec, ActivationListener al)
	{
		spec.setActivationListener(al);
	}
}
