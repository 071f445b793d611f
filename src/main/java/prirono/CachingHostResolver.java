package prirono;

import java.net.UnknownHostException;

import prirono.collections.util.TimeoutHashMap;

/**
 * Resolves host names through another resolver and keeps each answer for a minute, so repeated
 * lookups of a host do not ask again. Failed lookups are not kept.
 */
public final class CachingHostResolver implements HostResolver {

	private static final long KEEP_MILLIS = 60000L;

	private final HostResolver resolver;

	private final TimeoutHashMap answers = new TimeoutHashMap(Clock.SYSTEM, KEEP_MILLIS, false);

	public CachingHostResolver(HostResolver resolver) {
		this.resolver = resolver;
	}

	public Address[] resolve(String host) throws UnknownHostException {
		synchronized (answers) {
			Address[] known = (Address[]) answers.get(host);
			if (known != null) return known;
		}
		Address[] found = resolver.resolve(host);
		synchronized (answers) {
			answers.put(host, found);
		}
		return found;
	}
}
