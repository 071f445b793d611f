package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.NameResolver;

/**
 * Resolves a list of addresses and adds one entry per resolved address.
 */

public class AddressListRunnable implements Runnable {

	/**
	 * Owner object.
	 */
	final AddressLookup owner;
	/**
	 * The resolver.
	 */
	private final NameResolver connector;
	/**
	 * The array of entries to resolve.
	 */
	private final ServerEntry[] addresses;
	/**
	 * The list receiving the resolved entries.
	 */
	private final CircularArrayList list;
	/**
	 * The runnable to run when all lookups are complete.
	 */
	private final Runnable done;

	/**
	 * Constructor.
	 * @param owner the owner
	 * @param connector the resolver
	 * @param addresses the address array
	 * @param list the address list
	 * @param done the runnable to run when all lookups are complete
	 */
	AddressListRunnable(final AddressLookup owner, final NameResolver connector, final ServerEntry[] addresses,
			final CircularArrayList list, final Runnable done) {
		this.owner = owner;
		this.connector = connector;
		this.addresses = addresses;
		this.list = list;
		this.done = done;
	}

	/**
	 * Run this runnable.
	 */
	public void run() {
		if (this.connector.isAvailable()) {
			for (int i = 0; i < this.addresses.length; i++) {
				String name = this.addresses[i].getHost();
				Address[] resolved = this.connector.resolve(name);
				// A host that resolves to no addresses adds no entries.
				for (int j = 0; j < resolved.length; j++) {
					ServerEntry entry = new ServerEntry(this.addresses[i]);
					entry.setAddress(resolved[j].toString());
					this.list.add(entry);
				}
			}
		}
		// Runs on every path, so waiters are released even when nothing resolved.
		this.done.run();
	}

}
