package zenvizo.transform;

import java.io.Serializable;

/**
 * Definition of a mapplet (a function transformers call): its class, by package and name, and the
 * bytes of that class when it is not on the class path.
 */
public class MappletDefinition implements Serializable
{
	static final long serialVersionUID = 1L;

	String packageName;
	String className;
	byte[] mappletClassContent;

	public MappletDefinition(String packageName, String className)
	{
		this.packageName = packageName;
		this.className = className;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getClassName()
	{
		return className;
	}

	public byte[] getMappletClassContent()
	{
		return mappletClassContent;
	}

	public void setMappletClassContent(byte[] content)
	{
		mappletClassContent = content;
	}
}
