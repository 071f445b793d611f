package prirono;

import prirono.util.TextAppender;

/**
 * An address set of two or more entries, tried as alternatives in their order.
 */
public final class AddressList extends AddressSet {

	private ConfigNode[] entries;

	private ConnectionList routes;

	/**
	 * @param entries the entries
	 * @param routes  the connection list of the entries, or null to make it from the entries
	 */
	public AddressList(ConfigNode[] entries, ConnectionList routes) {
		this.entries = entries;
		this.routes = routes;
	}

	public ConfigNode[] getEntries() {
		return entries;
	}

	public int count() {
		return entries.length;
	}

	public void setEntries(ConfigNode[] entries) {
		this.entries = entries;
		this.routes = null;
	}

	public ConnectionList getType() {
		if (routes == null) {
			routes = ConnectionList.ofArray(entries);
		}
		return routes;
	}

	public int hashCode() {
		int h = 17;
		for (int i = 0; i < entries.length; i++) {
			h = 31 * h + entries[i].hashCode();
		}
		return h;
	}

	/**
	 * Equal to another list of equal entries in the same order.
	 */
	public boolean equals(Object that) {
		if (this == that) return true;
		if (!(that instanceof AddressList)) return false;
		ConfigNode[] other = ((AddressList) that).entries;
		if (other.length != entries.length) return false;
		for (int i = 0; i < entries.length; i++) {
			if (!entries[i].equals(other[i])) return false;
		}
		return true;
	}

	/**
	 * Renders the entries between brackets, separated by ",".
	 */
	public TextAppender renderTo(TextAppender buf) {
		buf.appendChar('[');
		for (int i = 0; i < entries.length; i++) {
			if (i != 0) buf.appendChar(',');
			entries[i].renderTo(buf);
		}
		return buf.appendChar(']');
	}
}
