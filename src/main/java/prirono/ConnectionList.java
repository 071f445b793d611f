/*
 * Abstract indexed list of AddressSet entries, with factories that wrap an array or a single set.
 * of treats a ConfigNode as one entry and otherwise lists the set's getEntries.
 */
package prirono;

public abstract class ConnectionList
{
	public abstract int size();

	public abstract AddressSet get(int i);
	
	public String describe(int i)
	{
		return get(i).toString();
	}

	public final void reserve(int i, int j) {}

	public static ConnectionList ofArray(AddressSet[] weakConnCollection)
	{
		return new ArrayConnectionList(weakConnCollection);
	}
	public static ConnectionList ofSingle(AddressSet weakConn)
	{
		return new SingleChildSource(weakConn);
	}
	public static ConnectionList of(AddressSet dnsLookupCollection)
	{
		if (dnsLookupCollection instanceof ConfigNode)
			return ofSingle(dnsLookupCollection);
		return ofArray(dnsLookupCollection.getEntries());
	}
}
