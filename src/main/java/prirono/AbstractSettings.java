package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.Registration;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.Block;
import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

/**
 * An abstract object settings.
 */

public abstract class AbstractSettings implements Clock, Block {
	
	public abstract boolean isEnabled();
	
	public abstract String getPlatform();
	
	public abstract String getNodeId();
	
	public abstract XmlNodeBase getConfig();
	
	public abstract SyncTSComponent getBackgroundComponent();
	
	public abstract Encoder getTimeSource();
	
	public abstract ContextAuditor getClientSettings();
	
	public abstract CompoundName getIdentity();
	
	public abstract Context getConnectionManager();
	
	public abstract String getVariant();
	
	/**
	 * Returns the current time in milliseconds from the monotonic clock.
	 * @return the current time in millis
	 */
	public final long currentTimeMillis() {
		// Uses a monotonic clock, so values are for measuring intervals, not wall time.
		return SystemClock3.monotonicMillis();
	}

	/**
	 * The same as currentTimeMillis.
	 */
	public final long now() {
		return currentTimeMillis();
	}

	/**
	 * The auditor the contexts of components on these settings register with.
	 */
	public final ContextAuditor getContextFactory() {
		return getClientSettings();
	}

	/**
	 * Gets a setting: the attribute of the configuration, or null.
	 */
	public final String getSetting(String name) {
		return getConfig().getAttribute(name, null);
	}
	
	/**
	 * The socket contexts started on these settings, keyed by their component.
	 */
	public final HashMap getContextRegistry() {
		return contextRegistry;
	}

	private final HashMap contextRegistry = new HashMap();

	public abstract ConnectionFactory2 getConnectionFactory();
	
	/**
	 * Returns the host name for the given base name.
	 * @param baseName the basename
	 * @param secondaryIps true if the secondary host name is to be included
	 * @return the host name
	 */
	public static final String buildHostName(final String baseName, final boolean secondaryIps) {
		// With secondary names the result is a comma-separated list of two hosts.
		if (secondaryIps) {
			return baseName + ".provider.example," + baseName + ".provider-eu.example";
		}
		return baseName + ".provider.example";
	}

	/**
	 * The hostname to use for the given service. It can be overridden by the attribute
	 * override.&lt;host&gt;; only the part before the first space is used.
	 * @param host a single host name to return
	 * @param secondaryHostNames true if you want to incorporate secondary host names
	 * @param emptyIfMissing true to return null if no override exists
	 * @return the override host name
	 */
	public final String getOverrideHost(final String host, final boolean secondaryHostNames, final boolean emptyIfMissing) {
		String attr = "override." + host;
		String res = getConfig().getAttribute(attr, null);
		// Without an override, null is returned only when emptyIfMissing is true; otherwise the
		// built default name is used.
		if (res == null) {
			if (emptyIfMissing) {
				return null;
			}
			return buildHostName(host, secondaryHostNames);
		}
		res = res.trim();

		// Check to see that there is no space in the result
		int index = res.indexOf(' ');
		if (index >= 0) {
			Log.logFlagged(getConfig()
					.getName() + ": The "
					+ attr + " attribute can now not contain spaces", 5);
			res = res.substring(0, index);
		}

		return res;
	}

	/**
	 * Returns the address for the given base name.
	 * @param baseName the basename
	 * @param port the port number
	 * @param secondaryIps if true secondary host names are included 
	 * @return the address
	 */
	public final HostPort getOverrideAddress(final String baseName, final int port, final boolean secondaryIps) {
		// emptyIfMissing is false, so overrideHost is never null here.
		String overrideHost = getOverrideHost(baseName, secondaryIps, false);
		try {
			return new HostPort(port, overrideHost);
		} catch (ContextException e) {
			Log.logFlagged(getConfig()
					.getName() + ": Bad format of "
					+ baseName + " address override: " + e.getMessage(), 5);
			return new HostPort(buildHostName(baseName, secondaryIps), port);
		}
	}

	public abstract Object getAttribute(String name);

	public abstract Object setAttribute(String name, Object value);

	public abstract Registration addListener(SettingsListener listener);

	public abstract prirono.syncexec2.CombinedShutdownTarget getOrCreateHandler(ConnectorFactory type);
}
