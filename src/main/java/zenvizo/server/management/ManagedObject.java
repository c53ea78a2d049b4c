/*
 * Gives management beans a reflective DynamicMBean base. A subclass builds an MBeanInfo, merging
 * its own attribute and operation descriptions with the common ones through createAttributeArray
 * and createOperationArray, and then passes it to configure. configure matches each described
 * attribute and operation against the JavaBeans properties and methods of the concrete class, and
 * stores the Method objects in the read, write and operation maps. getAttribute, setAttribute and
 * invoke later look up those maps and call the methods on this object itself, so a subclass
 * exposes an attribute just by declaring a matching getter or setter. configure must therefore run
 * before any attribute or operation access, and a failed introspection makes later attribute
 * access fail.
 */
package zenvizo.server.management;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.NamedDescription;
import zenvizo.server.deploy.runtime.ObjectNaming;
import zenvizo.util.LogRecord;

/**
 * Superclass for all "MBean"
 */
public abstract class ManagedObject implements DynamicMBean
{
	/**
	 * Object being managed; the subclasses cast it to their own runtime type.
	 */
	protected Object target;

	protected MObjectRegistration mObjectRegistration;
	protected Manager manager;
	protected boolean stateManageable=false;
	protected boolean statisticsProvider=false;
	protected boolean eventProvider=false;

	private ObjectName name;
	protected String domainName;
	protected String serverName;


	/**
	 * Maps an attribute name to its getter Method. configure fills it only for attributes that are
	 * marked readable in the MBeanInfo and that have a bean read method.
	 */
	HashMap read;
	/**
	 * Maps an attribute name to its setter Method. configure fills it only for attributes that are
	 * marked writable and that have a bean write method.
	 */
	HashMap write;
	/**
	 * Keyed by a signature string such as "reset([Ljava.lang.String;,int)", built in configure()
	 * and looked up exactly in invoke().
	 */
	HashMap operation;
	/**
	 * Set when Introspector fails in configure. While it is non-null, every getAttribute and
	 * setAttribute call throws a ReflectionException that wraps it.
	 */
	Exception introspectionError;
	/**
	 * When non-null, getAttribute and setAttribute also fail with a ReflectionException that wraps
	 * it.
	 */
	Exception error;
	protected MBeanInfo mBeanInfo;

	/**
	 * List of MBeanAttributeInfo arrays that createAttributeArray appends after a subclass's own
	 * attributes; the constructor seeds it with commonBAI.
	 */
	ArrayList subBAI;
	/**
	 * List of MBeanOperationInfo arrays that createOperationArray merges; it starts empty.
	 */
	ArrayList subOper;


	/**
	 * common attribute available for all ManagedObject
	 */
	static final MBeanAttributeInfo commonBAI[]=
	{
		new MBeanAttributeInfo("name", 
			"javax.management.ObjectName", 
			LocalizedMessages.getString("common.name"),
			true, false, false),
		new MBeanAttributeInfo("stateManageable", "java.lang.Boolean",
			LocalizedMessages.getString("common.attr.stateManageable"),
			true, false, false),
		new MBeanAttributeInfo("statisticsProvider", 
			"java.lang.Boolean",
			LocalizedMessages.getString("common.attr.statisticsProvider"),
			true, false, false),
		new MBeanAttributeInfo("eventProvider", "java.lang.Boolean",
			LocalizedMessages.getString("common.attr.eventProvider"),
			true, false, false)
	};


/**
 * ManagedObject specific constructor, do not use directly
 *
 * @param mor ZENVIZO MObjectRegistration instance
 *
 */
public ManagedObject(MObjectRegistration mor)
{
	mObjectRegistration=mor;

	read=new HashMap();
	write = new HashMap();
	operation=new HashMap();
	subBAI=new ArrayList();
	subBAI.add(commonBAI);
	subOper=new ArrayList();

	// The manager must be reachable here, because domainName and serverName come from its server
	// and the subclasses use them to build object names.
	manager=mObjectRegistration.getManager();
	ZenvizoServer js=manager.getZenvizoServer();
	domainName=js.getDomainName();
	serverName=js.getName();
}


/**
 * combine MBeanAttributeInfo from subclasses
 */
MBeanAttributeInfo [] createAttributeArray(MBeanAttributeInfo spec[])
{
	int sz=subBAI.size();
	int length=0;
	// Array.getLength is used because the list holds untyped arrays. Example for Node: three Node
	// attributes plus four common ones give seven slots, with Node's three first.
	for(int i=0;i<sz;i++) length += Array.getLength(subBAI.get(i));
	if(spec!=null) length += spec.length;

	MBeanAttributeInfo attr[]=new MBeanAttributeInfo[length];

	int j=0;
	// The caller's own entries come first, then each registered array in list order.
	if(spec!=null)
	{
		System.arraycopy(spec,0,attr,0,spec.length);
		j=spec.length;
	}
	for(int i=0;i<sz;i++)
	{
		MBeanAttributeInfo sub[]=(MBeanAttributeInfo[])subBAI.get(i);
		System.arraycopy(sub,0,attr,j,sub.length);
		j += sub.length;
	}

	return attr;
}


/**
 * combine MBeanOperationInfo from subclasses
 */
MBeanOperationInfo[] createOperationArray(MBeanOperationInfo spec[])
{
	int sz=subOper.size();
	int length=0;
	for(int i=0;i<sz;i++) length+=Array.getLength(subOper.get(i));
	if(spec!=null) length += spec.length;

	MBeanOperationInfo oper[]=new MBeanOperationInfo[length];

	int j=0;
	if(spec!=null)
	{
		System.arraycopy(spec,0,oper,0,spec.length);
		j=spec.length;
	}
	for(int i=0;i<sz;i++)
	{
		MBeanOperationInfo sub[]=(MBeanOperationInfo[]) subOper.get(i);
		System.arraycopy(sub,0,oper,j,sub.length);
		j+=sub.length;
	}

	return oper;
}



/**
 * set target of this management object
 */
void setTarget(Object o)
{
	target=o;
	// When the target can name itself, its object name becomes this bean's name; a subclass may
	// still replace it with setName.
	if(target instanceof ObjectNaming)
	{
		name=((ObjectNaming)target).getObjectName();
	}
}


/**
 * get target of this management object
 */
Object getTarget()
{
	return target;
}



/**
 * Stores the MBeanInfo and resolves it against the JavaBeans view of the runtime class. That view
 * includes inherited getters such as getName and getStateManageable, which back the common
 * attributes. Attributes are matched by name only, and the first property descriptor with that
 * name decides.
 */
protected void configure(MBeanInfo info)
{
	mBeanInfo=info;
	MBeanAttributeInfo attrInfo[]=info.getAttributes();
	BeanInfo bi=null;
	try
	{
		// Introspecting getClass() rather than this base class makes the concrete subclass's
		// getters, setters and operations visible.
		bi=Introspector.getBeanInfo(getClass());
	}
	catch(IntrospectionException x)
	{
		// On failure the maps stay empty; the constructor that called configure checks
		// introspectionError and reports it.
		introspectionError=x;
		return;
	}

	PropertyDescriptor pd[]=bi.getPropertyDescriptors();

	for(int i=0;attrInfo !=null && i<attrInfo.length;i++)
	{
		String name=attrInfo[i].getName();
		int j=0;
		for(;pd !=null && j<pd.length;j++)
		{
			if(pd[j].getName().equals(name))
			{
				Method rmet=pd[j].getReadMethod();
				Method wmet=pd[j].getWriteMethod();
				// Example: the common attribute name is declared read-only, so even though setName
				// exists it lands only in read, and setting it later fails.
				if(attrInfo[i].isReadable() && rmet!=null) read.put(name,rmet);
				if(attrInfo[i].isWritable() && wmet!=null) write.put(name,wmet);
				break;
			}
		}

	}
	
	MethodDescriptor md[]=bi.getMethodDescriptors();
	MBeanOperationInfo operInfo[]=info.getOperations();
	for(int i=0;operInfo !=null && i<operInfo.length;i++)
	{
		String name=operInfo[i].getName();
		MBeanParameterInfo parInfo[]=operInfo[i].getSignature();
		// Every bean method with the operation's name is tried, so overloads are told apart by
		// their parameter types.
		for(int j=0;md != null && j<md.length; j++)
		{
			if( md[j].getName().equals(name) )
			{
 				Method met=md[j].getMethod();
				Class params[]=met.getParameterTypes();
				if(params.length==parInfo.length)
				{
					boolean ok=true;
					StringBuffer sb=new StringBuffer(met.getName());
					sb.append('(');
					for(int k=0;k<params.length;k++)
					{
						// Each parameter type in the MBeanOperationInfo must equal Class.getName
						// of the method's parameter, and one mismatch discards that method.
						// Example: reconfigure with no parameters yields the key reconfigure().
						if(!parInfo[k].getType().equals(params[k].getName()))
						{
							ok=false;
							break;
						}
						if(k>0) sb.append(',');

						// The key spells each type as Class.getName does. For String[][]
						// that is "[[Ljava.lang.String;".
						sb.append(params[k].getName());
					}

					if(ok)
					{
						sb.append(')');
						operation.put(sb.toString(),met);
					}
				}
			}
		}
	}	
}



public Object getAttribute(String attribute) throws
	AttributeNotFoundException,MBeanException,ReflectionException
{
	if(introspectionError!=null) throw new ReflectionException(introspectionError);
	if(error!=null) throw new ReflectionException(error);

	Method met=(Method)read.get(attribute);
	if(met==null) throw new AttributeNotFoundException(attribute);
	try
	{
		// The getter runs on this MBean, not on target, and takes no arguments. An exception
		// thrown inside it arrives as InvocationTargetException and is wrapped in MBeanException.
		return met.invoke(this,(Object[])null);
   }
   catch(IllegalAccessException x)
   {
		throw new ReflectionException(x);
   }
   catch(Exception x)
   {
      throw new MBeanException(x);
   }

}


public void setAttribute(Attribute attribute) throws
   AttributeNotFoundException,InvalidAttributeValueException,MBeanException,ReflectionException
{
	if(introspectionError!=null) throw new ReflectionException(introspectionError);
	if(error!=null) throw new ReflectionException(error);

   Method met=(Method)write.get(attribute.getName());
   if(met==null)
	{
		// When there is no setter, an attribute known only for reading is reported as an access
		// failure, and an unknown one as not found.
		if(read.get(attribute.getName())==null)
			throw new AttributeNotFoundException(attribute.getName());
		throw new ReflectionException(new IllegalAccessException());
   }
   
   try
   {
		// The value is passed unchanged. A type mismatch surfaces from Method.invoke as
		// IllegalArgumentException and is wrapped in MBeanException after the method and the stack
		// trace are printed.
		Object pars[]=new Object[1];
		pars[0]=attribute.getValue();
      met.invoke(this,pars);
   }
   catch(IllegalAccessException x)
   {
		throw new ReflectionException(x);
   }
   catch(Exception x)
   {
		System.err.println("MET:"+met.toString());
		x.printStackTrace();
      throw new MBeanException(x);
   }
}



public synchronized AttributeList getAttributes(String [] attrs)
{
	AttributeList al=new AttributeList();
	for(int i=0;i <attrs.length; i++)
	{
		// Attributes that fail for any reason are left out, so the result can be shorter than the
		// request.
		try
		{
			al.add(new Attribute(attrs[i],getAttribute(attrs[i])));
		}
		catch(Exception x)
		{
		}
	}
	return al;
}


public synchronized AttributeList setAttributes(AttributeList attrs)
{
	AttributeList al=new AttributeList();
	int size=attrs.size();
	for(int i=0;i<size; i++)
	{
		try
		{
			setAttribute((Attribute)attrs.get(i));
			// Only attributes that were actually set are echoed back in the result.
			al.add(attrs.get(i));
		}
		catch(Exception x)
		{
		}
	}
	return al;
}





public Object invoke(String actionName,Object[] params, String [] signature)
throws MBeanException,ReflectionException
{
	// The lookup key is rebuilt in the same form configure used, and a null signature gives
	// name(). The signature strings must match the Class.getName spelling exactly, or the lookup
	// misses.
	StringBuffer sb=new StringBuffer(actionName);
	sb.append('(');
	if(signature!=null)
	{
		for(int i=0;i<signature.length;i++)
		{
			if(i!=0) sb.append(',');
			sb.append(signature[i]);
		}
	}
	sb.append(')');

	Method met=(Method)operation.get(sb.toString());
	if(met==null)
		throw new ReflectionException(new NoSuchMethodException(sb.toString()));
	try
	{
		// params go straight to Method.invoke on this object. An exception thrown by the operation
		// is unwrapped and passed on inside MBeanException.
		return met.invoke(this,params);
	}
	catch(IllegalAccessException x)
	{
		throw new ReflectionException(x);
	}
	catch(InvocationTargetException x)
	{
		throw new MBeanException((Exception)x.getTargetException());
	}
}



public MBeanInfo getMBeanInfo()
{
	return mBeanInfo;
}


public void setName(ObjectName on)
{
	name=on;
}


public ObjectName getName()
{
	return name;
}



public boolean getStateManageable()
{
	return stateManageable;
}


public boolean getStatisticsProvider()
{
	return statisticsProvider;
}


public boolean getEventProvider()
{
	return eventProvider;
}



protected void logIntrospectionError(String name,String type)
{
	PrintWriter logWriter=manager.getLogWriter();
	LogRecord logRecord=manager.getLogRecord();
	// Nothing is written when fill returns false.
	if(logRecord.fill("error","management.introspection-error"))
	{
		logRecord.setError(introspectionError);
		logRecord.addField("managed-object",type);
		logRecord.addField("name",name);
		logWriter.print(logRecord);
		logWriter.flush();
	}
}




protected void logNameError(Exception x)
{
	PrintWriter logWriter=manager.getLogWriter();
	LogRecord logRecord=manager.getLogRecord();
	if(logRecord.fill("error","management.name-error"))
	{
		logRecord.setError(x);
		logRecord.addField("name",x.getMessage());
		logWriter.print(logRecord);
		logWriter.flush();
	}
}




public static String fixName(String name)
{
	return NamedDescription.fixName(name);
}


}
