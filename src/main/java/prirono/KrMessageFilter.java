package prirono;

/**
 * An address property that marks addresses as symmetric: both ends may open connections.
 */
public final class KrMessageFilter extends NodeMatcher {

	KrMessageFilter(String name, int flags) {
		super(name, flags);
	}
}
