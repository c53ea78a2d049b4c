package zenvizo.record;

import zenvizo.connector.data.FSManagerRepository;

/**
 * Repository of the data engine in a directory (see FSManagerRepository).
 */
public class DomFsManagerRepository extends FSManagerRepository
{
	public DomFsManagerRepository(String directory)
	{
		super(directory);
	}
}
