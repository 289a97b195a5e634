/*
 * A tag condition that accepts every name, so all instances compare and test as equal.
 */
package ch.dunes.model.tagging;

public class AlwaysTrueCondition implements TagCondition, Comparable<AlwaysTrueCondition>
{
	@Override
	public boolean evaluate(String name)
	{
		return true;
	}

	@Override
	public int compareTo(AlwaysTrueCondition o)
	{
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj != null && obj instanceof AlwaysTrueCondition)
		{
			return compareTo((AlwaysTrueCondition)obj) == 0;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// A constant hash keeps equal instances consistent with equals in hash-based collections.
		return Boolean.TRUE.hashCode();
	}
}
