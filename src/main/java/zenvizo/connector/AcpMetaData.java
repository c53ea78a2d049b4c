package zenvizo.connector;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Description of an ACP record: an ordered list of fields. A field is a leaf of a Java type, or a
 * nested description (a bean when dataClass is set, otherwise a record).
 */
public class AcpMetaData implements Serializable
{
	static final long serialVersionUID = 1L;

	protected int control;
	protected String name;
	protected String dataClass;
	protected ArrayList description = new ArrayList();

	transient int descriptionUnits;
	transient PrintWriter traceWriter;
	transient int traceLevel;

	/**
	 * One field of a description.
	 */
	static class Item implements Serializable
	{
		static final long serialVersionUID = 1L;

		String name;
		String type;
		int size;
		AcpMetaData nested;

		public boolean equals(Object o)
		{
			if (!(o instanceof Item))
				return false;

			Item it = (Item)o;

			return same(name, it.name) && same(type, it.type) && size == it.size && same(nested, it.nested);
		}

		public int hashCode()
		{
			return (name == null ? 0 : name.hashCode()) ^ (type == null ? 0 : type.hashCode()) ^ size;
		}

		int leaves()
		{
			if (nested == null)
				return 1;

			int n = 0;

			for (int i = 0; i < nested.description.size(); i++)
			{
				Item it = (Item)nested.description.get(i);
				n += it == null ? 1 : it.leaves();
			}

			return n;
		}
	}

	/**
	 * Sets field index from a sample value: a nested AcpMetaData, or a value whose class gives the
	 * type.
	 */
	public void setAcpDataDescription(int index, String name, Object sample)
	{
		setAcpDataDescription(index, name, sample, 0, null);
	}

	/**
	 * @param size maximum length of the field (0: not given)
	 * @param defaultValue not used (every caller passes null)
	 */
	public void setAcpDataDescription(int index, String name, Object sample, int size, Object defaultValue)
	{
		Item it;

		if (sample instanceof AcpMetaData)
		{
			it = new Item();
			it.name = name;
			it.nested = (AcpMetaData)sample;
		}
		else
			it = describe(name, sample == null ? Object.class : sample.getClass(), new HashSet());

		it.size = size;

		while (description.size() <= index)
			description.add(null);

		description.set(index, it);
	}

	/**
	 * Number of elements a record of this description writes: one per leaf field, or one per field
	 * in Java mode.
	 */
	public int getTotalSize()
	{
		if ((control & AbstractAcpRecord.JAVA) != 0)
			return description.size();

		int n = 0;

		for (int i = 0; i < description.size(); i++)
		{
			Item it = (Item)description.get(i);
			n += it == null ? 1 : it.leaves();
		}

		return n;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof AcpMetaData))
			return false;

		AcpMetaData md = (AcpMetaData)o;

		// the control (Java mode) is set on the description just before it is sent: not compared
		return same(name, md.name) && same(dataClass, md.dataClass) && description.equals(md.description);
	}

	public int hashCode()
	{
		return description.hashCode();
	}

	static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	// ------------------------------------------------------------------ filling (AcpDelegate)

	/**
	 * Describes a value: the values of an ACP record, or one value (simple or bean).
	 */
	void fill(Object o)
	{
		description.clear();

		if (o instanceof AbstractAcpRecord)
		{
			AbstractAcpRecord r = (AbstractAcpRecord)o;
			name = r.getRecordName();

			for (int i = 0; i < r.size(); i++)
			{
				Object v = r.get(i);
				description.add(describeValue("value" + i, v));
			}
		}
		else if (o != null)
		{
			name = o.getClass().getName();
			description.add(describeValue(name, o));
		}
	}

	/**
	 * Describes declared types, one field each.
	 */
	void fill(Class[] types)
	{
		description.clear();

		for (int i = 0; types != null && i < types.length; i++)
			description.add(describe("arg" + i, types[i], new HashSet()));
	}

	static Item describeValue(String name, Object v)
	{
		if (v instanceof AbstractAcpRecord)
		{
			AcpMetaData sub = new AcpMetaData();
			sub.fill(v);

			Item it = new Item();
			it.name = name;
			it.nested = sub;
			return it;
		}

		return describe(name, v == null ? Object.class : v.getClass(), new HashSet());
	}

	/**
	 * A leaf for simple and opaque types, a nested bean description for a bean class.
	 */
	static Item describe(String name, Class c, Set seen)
	{
		Item it = new Item();
		it.name = name;
		it.type = c.getName();

		if (!isBean(c) || seen.contains(c))
			return it;

		seen.add(c);

		AcpMetaData sub = new AcpMetaData();
		sub.name = name;
		sub.dataClass = c.getName();

		PropertyDescriptor[] pd = properties(c);

		for (int i = 0; i < pd.length; i++)
			sub.description.add(describe(pd[i].getName(), pd[i].getPropertyType(), seen));

		seen.remove(c);

		it.nested = sub;
		return it;
	}

	static boolean isSimple(Class c)
	{
		return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class
		       || c == Character.class || c == byte[].class || Date.class.isAssignableFrom(c)
		       || c == BigDecimal.class || c == BigInteger.class;
	}

	/**
	 * A concrete public class outside the JDK, with a public no-arg constructor and read/write
	 * properties.
	 */
	static boolean isBean(Class c)
	{
		if (isSimple(c) || c.isArray() || c.isInterface() || Modifier.isAbstract(c.getModifiers())
		        || !Modifier.isPublic(c.getModifiers()) || Collection.class.isAssignableFrom(c)
		        || Map.class.isAssignableFrom(c) || c.getName().startsWith("java.")
		        || c.getName().startsWith("javax."))
			return false;

		try
		{
			c.getConstructor();
		}
		catch (Exception x)
		{
			return false;
		}

		return properties(c).length > 0;
	}

	/**
	 * Properties with a getter and a setter, by name.
	 */
	static PropertyDescriptor[] properties(Class c)
	{
		try
		{
			BeanInfo bi = Introspector.getBeanInfo(c, Object.class);
			PropertyDescriptor[] all = bi.getPropertyDescriptors();
			ArrayList l = new ArrayList();

			for (int i = 0; i < all.length; i++)
				if (all[i].getReadMethod() != null && all[i].getWriteMethod() != null
				        && all[i].getPropertyType() != null)
					l.add(all[i]);

			PropertyDescriptor[] pd = (PropertyDescriptor[])l.toArray(new PropertyDescriptor[l.size()]);

			Arrays.sort(pd, new Comparator()
			{
				public int compare(Object a, Object b)
				{
					return ((PropertyDescriptor)a).getName().compareTo(((PropertyDescriptor)b).getName());
				}
			});

			return pd;
		}
		catch (Exception x)
		{
			return new PropertyDescriptor[0];
		}
	}

	static PropertyDescriptor property(Object bean, String prop)
	{
		PropertyDescriptor[] pd = properties(bean.getClass());

		for (int i = 0; i < pd.length; i++)
			if (pd[i].getName().equals(prop))
				return pd[i];

		return null;
	}

	static Object getProperty(Object bean, String prop)
	{
		PropertyDescriptor pd = property(bean, prop);

		if (pd == null)
			return null;

		try
		{
			return pd.getReadMethod().invoke(bean, (Object[])null);
		}
		catch (Exception x)
		{
			IllegalArgumentException ix = new IllegalArgumentException(prop);
			ix.initCause(x);
			throw ix;
		}
	}

	static void setProperty(Object bean, String prop, Object v)
	{
		PropertyDescriptor pd = property(bean, prop);

		if (pd == null)
			return;

		Method m = pd.getWriteMethod();

		if (v == null && pd.getPropertyType().isPrimitive())
			return;

		try
		{
			m.invoke(bean, new Object[] {v});
		}
		catch (Exception x)
		{
			IllegalArgumentException ix = new IllegalArgumentException(prop);
			ix.initCause(x);
			throw ix;
		}
	}

	static Class loadClass(String cn) throws ClassNotFoundException
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		if (cl == null)
			cl = AcpMetaData.class.getClassLoader();

		return Class.forName(cn, false, cl);
	}

	/**
	 * Converts a decoded element to the described type (integers arrive as Long, booleans and
	 * characters as text).
	 */
	static Object convert(Object v, String type, boolean binary) throws UnsupportedEncodingException
	{
		if (v == null || type == null)
			return v;

		String enc = binary ? "ISO-8859-1" : "UTF-8";

		if (type.equals("int") || type.equals("java.lang.Integer"))
			return v instanceof Number ? Integer.valueOf(((Number)v).intValue()) : Integer.valueOf(text(v, enc));
		if (type.equals("long") || type.equals("java.lang.Long"))
			return v instanceof Number ? Long.valueOf(((Number)v).longValue()) : Long.valueOf(text(v, enc));
		if (type.equals("short") || type.equals("java.lang.Short"))
			return v instanceof Number ? Short.valueOf(((Number)v).shortValue()) : Short.valueOf(text(v, enc));
		if (type.equals("byte") || type.equals("java.lang.Byte"))
			return v instanceof Number ? Byte.valueOf(((Number)v).byteValue()) : Byte.valueOf(text(v, enc));
		if (type.equals("double") || type.equals("java.lang.Double"))
			return v instanceof Number ? Double.valueOf(((Number)v).doubleValue()) : Double.valueOf(text(v, enc));
		if (type.equals("float") || type.equals("java.lang.Float"))
			return v instanceof Number ? Float.valueOf(((Number)v).floatValue()) : Float.valueOf(text(v, enc));
		if (type.equals("boolean") || type.equals("java.lang.Boolean"))
			return v instanceof Boolean ? v : Boolean.valueOf(text(v, enc));
		if (type.equals("char") || type.equals("java.lang.Character"))
			return v instanceof Character ? v : Character.valueOf(text(v, enc).charAt(0));
		if (type.equals("java.lang.String"))
			return v instanceof String ? v : text(v, enc);
		if (type.equals("[B") && v instanceof String)
			return ((String)v).getBytes(enc);

		return v;
	}

	static String text(Object v, String enc) throws UnsupportedEncodingException
	{
		if (v instanceof byte[])
			return new String((byte[])v, enc);

		return v.toString();
	}

	// -------------------------------------------------------------- description frame body

	/**
	 * Writes the description as text elements "name|type|size", one per leaf field (one per field
	 * in Java mode); nested names are joined with dots.
	 */
	void write(DataOutputStream out) throws IOException
	{
		descriptionUnits = write(out, "", (control & AbstractAcpRecord.JAVA) != 0);
	}

	private int write(DataOutputStream out, String prefix, boolean java) throws IOException
	{
		int n = 0;

		for (int i = 0; i < description.size(); i++)
		{
			Item it = (Item)description.get(i);
			String fn = prefix + (it == null || it.name == null ? Integer.toString(i) : it.name);

			if (it != null && it.nested != null && !java)
			{
				it.nested.traceWriter = traceWriter;
				it.nested.traceLevel = traceLevel;
				n += it.nested.write(out, fn + ".", false);
				continue;
			}

			StringBuffer sb = new StringBuffer(fn).append('|');

			if (it == null)
				sb.append("java.lang.Object");
			else if (it.nested != null)
				sb.append(it.nested.dataClass == null ? "record" : it.nested.dataClass);
			else
				sb.append(it.type);

			sb.append('|').append(it == null ? 0 : it.size);

			if (traceLevel > 0 && traceWriter != null)
			{
				traceWriter.println("\t<field>" + sb + "</field>");
				traceWriter.flush();
			}

			AbstractAcpRecord.writeElement(out, AbstractAcpRecord.E_STRING, sb.toString().getBytes("UTF-8"));
			n++;
		}

		return n;
	}
}
