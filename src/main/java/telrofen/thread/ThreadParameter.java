package telrofen.thread;

/**
 * Definition of one parameter of a thread. Types: 1 number, 2 text, 4 one of a list of choices
 * (a Vector or an enum class as definition), 6 table (a Vector of the column definitions as
 * definition), 8 path.
 */
public class ThreadParameter
{
	private final String mstrName;
	private final String mstrValue;
	private final int miType;
	private final Object mobjDefinition;
	private final String mstrDescription;
	private final String mstrIndex;

	public ThreadParameter(String strName, String strValue, int iType, Object objDefinition, String strDescription, String strIndex)
	{
		mstrName = strName;
		mstrValue = strValue;
		miType = iType;
		mobjDefinition = objDefinition;
		mstrDescription = strDescription;
		mstrIndex = strIndex;
	}

	public String getName()
	{
		return mstrName;
	}

	public int getType()
	{
		return miType;
	}

	public Object getDefinition()
	{
		return mobjDefinition;
	}
}
