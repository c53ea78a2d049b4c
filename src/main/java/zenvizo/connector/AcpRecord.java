package zenvizo.connector;

/**
 * Client-side ACP record, created by AcpRecordFactory and used by AcpConnection.
 */
class AcpRecord extends AbstractAcpRecord
{
	static final long serialVersionUID = 1L;

	AcpRecord()
	{
	}

	AcpRecord(String name)
	{
		setRecordName(name);
	}

	AcpRecord(int type, int control)
	{
		this.type = type;
		this.control = control;
	}
}
