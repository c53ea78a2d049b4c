/*
 * Holds the ordered parameter type names of a method-params element, with a deep clone that keeps
 * null slots and an element-by-element comparison.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * The type Method-params
 *
 */
public class MethodParams
implements Serializable
{
	static final long serialVersionUID = -8526293634082438940L;
	
	String[] methodParam;

	public void setMethodParam (String[] d)
	{
		methodParam = d;
	}
	
	public String[] getMethodParam ()
	{
		return methodParam;
	}
	

	/**
	 * Clone a MethodParams
	 */
	@Override
	public Object clone()
	{
		MethodParams mp = new MethodParams();
		
		if (methodParam != null)
		{
			int n = methodParam.length;
			String[] m = new String[n];
			for(int i=0; i<n;i++)
			{
				if (methodParam[i] != null)
					m[i]=new String(methodParam[i]);
				else
					m[i]=null;
			}
			mp.setMethodParam(m);
		}
		return mp;
	}
	
	/**
	 * Check if corresponding to this method-params object
	 */
	public boolean equals (MethodParams mp)
	{
		// Equal only when both arrays have the same length and equal names at each index, so order
		// matters: {"int","java.lang.String"} does not match {"java.lang.String","int"}. This
		// overloads rather than overrides Object.equals, so it is chosen only where the argument's
		// static type is MethodParams.
		if ((mp == null) || (mp.getMethodParam()==null))
			return false;
		
		if (mp.getMethodParam().length != getMethodParam().length)
			return false;
		
		for (int i=0; i < getMethodParam().length; i++)
		{
			if (!getMethodParam()[i].equals(mp.getMethodParam()[i]))
				return false;
		}
		
		return true;
	}
}
