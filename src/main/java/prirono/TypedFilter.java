package prirono;

/**
 * A filter which matches TypedNode instances.
 */
public class TypedFilter extends NodeMatcher {

	/**
	 * Constructor of an extended filter.
	 * @param match the filter matching
	 * @param replacement the filter replacement
	 */
	TypedFilter(final String match, final int replacement) {
		super(match, replacement);
	}

	@Override
	public boolean accepts(final ConfigNode x) {
		return x instanceof TypedNode;
	}
}
