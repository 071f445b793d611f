/*
 * Holds a server address, an info XML node, a clamped payload size and 17 boolean options, either
 * parsed from XML or set directly. Option names listed in trueValues are looked up in
 * OPTION_INDEX, which is built once from PROXY_OPTIONS, and each match sets the flag at that
 * position; an unknown name aborts parsing. DISABLED has every flag false and no address.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNodeBase;

/** Collection of various flags that indicate which
 *  protocols are available and - in some cases - 
 *  various related properties.
 */
public final class ProtocolFlags implements ProxyRule {
	private final HostPort2 address;
	private final XmlNodeBase info;
	private final int udpPayload;
	
	/**
	 * The ticket constructor sets slots 15 and 16, but isActive checks only slots 0 to 14.
	 */
	private final boolean[] flags = new boolean[17];

	public static final ProtocolFlags DISABLED = new ProtocolFlags();

	/**
	 * The index of each option token of PROXY_OPTIONS; filled once and only read afterwards.
	 */
	private static final HashMap OPTION_INDEX = new HashMap();

	static {
		for(int i = 0 ; i < PROXY_OPTIONS.length ; ++i) {
			// Each option token maps to its array index; a token that is repeated keeps its later
			// index.
			OPTION_INDEX.put(PROXY_OPTIONS[i], new Integer(i));
		}
	}

	/**
	 * Creates a configuration object with
	 * everything being false.
	 */
	private ProtocolFlags() {
		this.address = null;
		this.info = null;
		this.udpPayload = 0;
	}
	
	ProtocolFlags(XmlNodeBase es_info, HostPort2 ipp, boolean ticket_check, boolean steal_ticket) {
		this.address = ipp;
		this.info = es_info;
		this.udpPayload = 0;
		// Slot 0 is set unconditionally, so an instance made this way is always active.
		this.flags[0] = true;
		this.flags[16] = ticket_check;
		this.flags[15] = steal_ticket;
	}
	
	ProtocolFlags(XmlNodeBase node, boolean expectIpp) throws ContextException {
		if(node == null) {
			// A missing node yields no flags; the address is ANY only when one is expected.
			this.address = expectIpp?HostPort2.ANY:null;
			this.info = null;
			this.udpPayload = 0;
			return;
		}
		// Clamped to 0..1464; e.g. 2000 becomes 1464, -5 becomes 0 and a missing attribute gives
		// 0.
		this.udpPayload = Math.min(1464, Math.max(0, AttributeParser.getInt(node, "udpPayload",0)));
		if(expectIpp) {
			if(node.hasChild("ipp")) {
				final HostPort2 ipp = new HostPort2(node.resolveEntity("ipp"));
				this.address = ipp;
			}
			else {
				this.address = HostPort2.ANY;
			}
		}
		else {
			this.address = null;
		}
		final HashMap flags = OPTION_INDEX;
		// Split on commas, and each token must be a known option.
		final String[] names = StringUtil.split(node.resolveEntity("trueValues"),',',false);
		this.info = node.findChild("info", null);
		for(int i = 0 ; i < names.length ; ++i) {
			final String name = names[i];
			final Integer index = (Integer) flags.get(name);
			if(index == null) {
				throw new ContextException(node,"Unrecognized token: " + name);
			}
			this.flags[index.intValue()] = true;
		}
	}

	public boolean supports(int index) {
	    return this.flags[index];
	}
	
	public boolean isActive() {
		for(int i = 0 ; i < 15 ; ++i) {
			if(this.flags[i]) {
				return true;
			}
		}
		return false;
	}

	public HostPort2 getServer() {
		return this.address;
	}

	public XmlNodeBase getConfig() {
		return this.info;
	}

	/**
	 * Returns the clamped udpPayload value.
	 */
	public int getPriority() {
		return this.udpPayload;
	}
}
