package prirono;

/**
 * Where and how often a listening socket tries to bind: the first attempt takes the base port,
 * later attempts take other ports of the span starting there, up to a number of attempts.
 */
public final class BindPolicy {

	/**
	 * The first port tried.
	 */
	public final int basePort;

	/**
	 * How many ports, from the base port on, may be tried.
	 */
	public final int portSpan;

	/**
	 * How many binds are tried in all.
	 */
	public final int attempts;

	public BindPolicy(int basePort, int portSpan, int attempts) {
		this.basePort = basePort;
		this.portSpan = portSpan < 1 ? 1 : portSpan;
		this.attempts = attempts < 1 ? 1 : attempts;
	}

	/**
	 * Gets the port to try at an attempt (0 for the first): the base port first, then ports at
	 * random within the span.
	 */
	public int portFor(int attempt) {
		if (attempt <= 0 || portSpan == 1) return basePort;
		return basePort + 1 + (int) (Math.random() * (portSpan - 1));
	}

	/**
	 * @return true if another attempt may follow the given one
	 */
	public boolean mayRetry(int attempt) {
		return attempt + 1 < attempts;
	}

	public String toString() {
		return "bind " + basePort + "+" + portSpan + " x" + attempts;
	}
}
