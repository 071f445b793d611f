package prirono;

import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.LongList;
import prirono.util.StringUtil;

/**
 * An access list specifying networks (bound by NETADDR/SUBNETLENGTH) of hosts that
 * are generally allowed to connect. The list is expressed in the form n1/l1,n2/l2,....
 */
public final class SubnetAccessList implements AccessList {

	/**
	 * The entries. In each long, the 32 most significant bits represent the masked
	 * network address; the 32 least significant bits represent the subnet mask. The entries
	 * are sorted, and entries covered by the preceding entry are removed upon construction.
	 */
	private final long[] entries;

	/**
	 * An access list that allows everyone.
	 */
	public static final AccessList ALLOW_ALL = new SubnetAccessList(new long[1]);

	/**
	 * An access list that allows noone.
	 */
	public static final AccessList DENY_ALL = new SubnetAccessList(new long[0]);

	/**
	 * Constructor.
	 * @param entries2 the entries
	 */
	private SubnetAccessList(long[] entries2) {
		super();
		this.entries = entries2;
	}

	/**
	 * Creates a new SubnetAccessList from the stated entries; the high 32 bits of each element
	 * hold the network, and the low 32 bits the subnet mask. The entries are sorted, and an
	 * entry whose network is matched by the preceding entry is removed.
	 * @param entries the entries
	 */
	private SubnetAccessList(LongList entries) {
		// Sorting puts a wider network before the narrower ones inside it, so each covered entry
		// follows its cover and can be dropped by checking only the preceding entry.
		entries.sort();

		// Remove entries covered by the preceding entry
		for (int i = 1; i < entries.count();) {
			if (matchesEntry((int) (entries.get(i) >> 32), entries.get(i - 1))) {
				for (int j = i + 1; j < entries.count(); j++) {
					entries.set(entries.get(j), j - 1);
				}
				entries.removeLast();
			} else {
				i++;
			}
		}
		this.entries = entries.toArray();
	}

	/**
	 * Returns an entry for the given address.
	 * @param address an address
	 * @return the subnet entry
	 */
	private static long toEntry(Address address) {
		// An all-ones mask sorts this entry after any stored entry with the same network, so the
		// binary search stops on the entry covering the address.
		return ((long) address.getHash() << 32) | 0xffffffffL;
	}

	/**
	 * Returns an access list for the stated spec.
	 * @param parts the spec
	 * @return the access
	 * @throws ContextException if the spec is incorrect
	 */
	public static AccessList parse(final String[] parts) throws ContextException {
		LongList entries = new LongList(parts.length);
		int subnet;
		for (int i = 0; i < parts.length; i++) {
			String str = parts[i].trim();
			int index = str.indexOf('/');
			// With no prefix the whole address is used with mask -1, and any ":port" suffix is
			// removed first.
			if (index < 0) {
				subnet = -1;
				int index2 = str.indexOf(':');
				if (index2 > 0) {
					str = str.substring(0, index2);
				}
			} else {
				int length = AttributeParser.parseInt(str.substring(index + 1));
				if (length < 0 || length > 32) {
					throw new ContextException("Invalid subnet in " + str);
				}
				// A /0 anywhere allows everyone, so the other parts are ignored.
				if (length == 0) {
					return ALLOW_ALL;
				}
				subnet = IpAddress.netmask(length);
				str = str.substring(0, index);
			}
			int net = AttributeParser.parseIpAddress(str);
			entries.add(((long) (net & subnet) << 32) | (subnet & 0xffffffffL));
		}
		return new SubnetAccessList(entries);
	}

	/**
	 * Returns an access list for the stated spec.
	 * @param spec the spec; if null ALLOW_ALL is returned
	 * @return the access
	 * @throws ContextException if the spec is incorrect
	 */
	public static AccessList parse(final String spec) throws ContextException {
		// null means allow all; only the exact text "DENY_ALL" gives the empty list.
		if (spec == null) {
			return ALLOW_ALL;
		} else if (spec.equals("DENY_ALL")) {
			return DENY_ALL;
		}
		return parse(StringUtil.split(spec, ',', false));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SubnetAccessList)) {
			return false;
		}
		SubnetAccessList other = (SubnetAccessList) obj;
		if (this.entries.length != other.entries.length) {
			return false;
		}
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i] != other.entries[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// XOR ignores order, which is consistent with equals because both lists come out sorted.
		long res = 0x47890123L;
		for (int i = 0; i < this.entries.length; i++) {
			res = res ^ this.entries[i];
		}
		return (int) (res ^ (res >>> 32));
	}

	/**
	 * Returns true if the address is contained in the given subnet.
	 * @param address the address to match
	 * @param entry the entry to match is viewed as network in high 32 bits; mask in low 32 bits
	 * @return true if the address is contained in the given subnet
	 */
	private static boolean matchesEntry(int address, long entry) {
		// The address is masked with the low 32 bits and compared with the network in the high 32
		// bits.
		if ((address & ((int) entry)) == ((int) (entry >> 32))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this list allows the address of the first host.
	 * @param local the address that is checked
	 * @param remote the other address
	 * @return true if this list allows the address
	 */
	public boolean matches(final HostPort2 local, final HostPort2 remote) {

		// Used for DENY_ALL
		if (this.entries.length == 0) {
			return false;
		}

		// Only the local host is checked; remote is not used.
		Address address = local.getAddress();

		// Entry for the single address
		long entry = toEntry(address);

		// Binary search
		int low = 0;
		int high = this.entries.length - 1;
		int mid;
		// This finds the last entry not greater than the address entry; mid rounds up so that low
		// = mid always advances. If every entry is greater, low stays 0 and the final match fails.
		while (low < high) {
			mid = (low + high + 1) / 2;
			if (this.entries[mid] > entry) {
				high = mid - 1;
			} else {
				low = mid;
			}
		}

		// Match the last found entry
		return matchesEntry(address.getHash(), this.entries[low]);
	}

	/**
	 * Returns a string representation.
	 * @return a string representation
	 */
	@Override
	public String toString() {
		if (this.entries.length == 0) {
			return "DENY_ALL";
		}
		CharArrayBuilder sb = new CharArrayBuilder();
		int subnet;
		int mask;
		for (int i = 0; i < this.entries.length; i++) {
			if (i != 0) {
				sb.appendChar2(',');
			}
			subnet = (int) (this.entries[i] >> 32);
			mask = (int) this.entries[i];
			sb.append(IpAddress.intToAddress(subnet));

			// A full mask is printed as a bare address. Otherwise the bits are counted by shifting
			// left until the mask is 0, e.g. 0xffffff00 gives /24.
			if (mask != -1) {
				int rest = mask;

				// Find length
				int count = 0;
				while (rest != 0) {
					rest = rest << 1;
					count++;
				}

				sb.appendChar2('/').appendIntDigits(count);
			}
		}

		return sb.toString();
	}
}
