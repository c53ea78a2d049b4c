package zenvizo.connector.data;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * The qualifiers in memory, by message key, and message recognition: a message is of the first
 * enabled qualifier of its key whose formulas it satisfies.
 */
public class MessageManager
{
	protected ManagerRepository managerRepository;

	/** key name to MessageKey */
	Map map = new LinkedHashMap();

	public void setManagerRepository(ManagerRepository repository)
	{
		managerRepository = repository;
	}

	public ManagerRepository getManagerRepository()
	{
		return managerRepository;
	}

	/**
	 * @param keys what ManagerRepository.readMessageQualifier returned
	 */
	public synchronized void setMap(Map keys)
	{
		map = keys == null ? new LinkedHashMap() : new LinkedHashMap(keys);
	}

	/**
	 * One "key/name" line per qualifier held.
	 */
	public synchronized String[] displayBound()
	{
		List l = new ArrayList();

		for (Iterator it = map.values().iterator(); it.hasNext();)
		{
			MessageKey mk = (MessageKey)it.next();

			for (Iterator qi = mk.qualifiers.keySet().iterator(); qi.hasNext();)
				l.add(mk.name + "/" + qi.next());
		}

		return (String[])l.toArray(new String[l.size()]);
	}

	public synchronized MessageQualifier getMessageQualifier(String name, String key)
	{
		MessageKey mk = (MessageKey)map.get(key);

		if (mk == null)
			return null;

		return (MessageQualifier)mk.qualifiers.get(name);
	}

	/**
	 * The qualifier of the message in the key, or null when none recognizes it.
	 */
	public MessageQualifier verify(Object message, String key)
	{
		MessageQualifier[] mqs;

		synchronized (this)
		{
			MessageKey mk = (MessageKey)map.get(key);

			if (mk == null)
				return null;

			mqs = (MessageQualifier[])mk.qualifiers.values().toArray(new MessageQualifier[mk.qualifiers.size()]);
		}

		String text = text(message);

		for (int i = 0; i < mqs.length; i++)
		{
			try
			{
				if (mqs[i].accept(text))
					return mqs[i];
			}
			catch (IllegalArgumentException x)
			{
				System.err.println("MessageManager: " + key + "/" + mqs[i].getName() + ": " + x.getMessage());
			}
		}

		return null;
	}

	public synchronized String getMessageIterator(String key)
	{
		MessageKey mk = (MessageKey)map.get(key);
		return mk == null ? null : mk.iterator;
	}

	public synchronized String getMessageWriter(String key)
	{
		MessageKey mk = (MessageKey)map.get(key);
		return mk == null ? null : mk.writer;
	}

	/**
	 * Adds or replaces the qualifier key/name.
	 */
	protected synchronized void putQualifier(String key, String name, MessageQualifier mq)
	{
		MessageKey mk = (MessageKey)map.get(key);

		if (mk == null)
		{
			mk = new MessageKey(key);
			map.put(key, mk);
		}

		mk.qualifiers.put(name, mq);
	}

	/**
	 * Removes the qualifier key/name, or the whole key when name is null.
	 */
	protected synchronized void removeQualifier(String key, String name)
	{
		if (name == null)
		{
			map.remove(key);
			return;
		}

		MessageKey mk = (MessageKey)map.get(key);

		if (mk != null)
			mk.qualifiers.remove(name);
	}

	/**
	 * Drops every qualifier held.
	 */
	protected synchronized void clear()
	{
		map = new LinkedHashMap();
	}

	/**
	 * The text formulas are evaluated on.
	 */
	static String text(Object message)
	{
		try
		{
			if (message == null)
				return "";

			if (message instanceof String)
				return (String)message;

			if (message instanceof byte[])
				return new String((byte[])message, "ISO-8859-1");

			if (message instanceof TextMessage)
				return ((TextMessage)message).getText();

			if (message instanceof BytesMessage)
			{
				BytesMessage bm = (BytesMessage)message;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int len;

				bm.reset();

				while ((len = bm.readBytes(buff)) > 0)
					b.write(buff, 0, len);

				bm.reset();
				return new String(b.toByteArray(), "ISO-8859-1");
			}
		}
		catch (JMSException x)
		{
			throw new IllegalArgumentException(x.toString());
		}
		catch (UnsupportedEncodingException x)
		{
			throw new IllegalStateException(x.toString());
		}

		return message.toString();
	}
}
