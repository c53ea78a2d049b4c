package zenvizo.connector.data;

/**
 * Qualifier of a terminal screen: one formula over the screen text and the operation to run on
 * it.
 */
public class ScreenQualifier extends MessageQualifier
{
	static final long serialVersionUID = 1L;

	int operationMark;

	public void setOperationMark(int mark)
	{
		operationMark = mark;
	}

	public void setFormula(String formula)
	{
		setFormula(new String[] {formula});
	}
}
