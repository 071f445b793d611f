/*
 * Factory whose create always returns an FctcpCongestionControl built from the settings and
 * connection settings, ignoring the clock.
 */
package prirono;

public class StreamFactory2 implements ConnectionFactory4 {
    StreamFactory2(){}

    @Override
    public StreamHandler create(Settings settings,
			    ConnectionSettings cs,
			    Clock clock) {
	return new FctcpCongestionControl(settings, cs);
    }
}
