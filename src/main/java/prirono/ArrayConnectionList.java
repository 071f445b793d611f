package prirono;

/**
 * A connection list over an array of address sets.
 */
public final class ArrayConnectionList extends ConnectionList {

	private final AddressSet[] sets;

	public ArrayConnectionList(AddressSet[] sets) {
		this.sets = sets;
	}

	public int size() {
		return sets.length;
	}

	public AddressSet get(int i) {
		return sets[i];
	}
}
