/*
 * Factory that ignores the clock and returns a new AckCounter built from both settings.
 */
package prirono;

public class DefaultSessionFactory implements ConnectionFactory4 {
	DefaultSessionFactory() {
	}

	public StreamHandler create(Settings settings, ConnectionSettings channelSettings, Clock clock) {
		return new AckCounter(settings, channelSettings);
	}
}
