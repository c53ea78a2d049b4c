package zenvizo.transform;

import java.io.Serializable;

/**
 * Definition of a transformer stored in the repository: its class (name and bytes), its
 * post-processor, and either a configuration or a mapping; the mapplets (&lt;key&gt;/&lt;name&gt;)
 * it uses.
 */
public class TransformerDefinition implements Serializable
{
	static final long serialVersionUID = 1L;

	String transformerClassName;
	byte[] transformerClassContent;
	String postProcessor;
	byte[] postProcessorClassContent;
	Object configuration;
	Object mapping;
	String[] usersMapplets;

	public String getTransformerClassName()
	{
		return transformerClassName;
	}

	public byte[] getTransformerClassContent()
	{
		return transformerClassContent;
	}

	public String getPostProcessor()
	{
		return postProcessor;
	}

	public byte[] getPostProcessorClassContent()
	{
		return postProcessorClassContent;
	}

	public Object getConfiguration()
	{
		return configuration;
	}

	public Object getMapping()
	{
		return mapping;
	}

	public String[] getUsersMapplets()
	{
		return usersMapplets;
	}
}
