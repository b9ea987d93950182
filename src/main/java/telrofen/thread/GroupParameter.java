package telrofen.thread;

import telrofen.util.AppException;

/**
 * Reads the parameters of one group of a thread, named "group.name" in its settings.
 */
public class GroupParameter
{
	private final ManageableThread mthrOwner;
	private final String mstrGroup;

	public GroupParameter(ManageableThread thrOwner, String strGroup)
	{
		mthrOwner = thrOwner;
		mstrGroup = strGroup;
	}

	public String loadString(String strName) throws AppException
	{
		return mthrOwner.loadString(mstrGroup + "." + strName);
	}

	public int loadUnsignedInteger(String strName) throws AppException
	{
		return mthrOwner.loadUnsignedInteger(mstrGroup + "." + strName);
	}
}
