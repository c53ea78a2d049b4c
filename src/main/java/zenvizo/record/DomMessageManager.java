package zenvizo.record;

import java.util.List;

import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;

/**
 * The message manager of the data engine: qualifiers are changed in memory first, then saved by
 * the data engine manager from the "key/name" list update fills.
 */
public class DomMessageManager extends MessageManager
{
	/**
	 * Drops the qualifiers and the repository, which is made again at the next load.
	 */
	public void reset()
	{
		clear();
		managerRepository = null;
	}

	/**
	 * Puts the qualifiers names[i] in keys[i], adding "key/name" of each to toSave.
	 */
	public void update(String[] keys, String[] names, MessageQualifier[] mqs, List toSave)
	{
		for (int i = 0; i < mqs.length; i++)
		{
			putQualifier(keys[i], names[i], mqs[i]);
			toSave.add(keys[i] + "/" + names[i]);
		}
	}

	/**
	 * Removes the qualifier name of key, or the whole key when name is null.
	 */
	public void remove(String key, String name)
	{
		removeQualifier(key, name);
	}
}
