package prirono;

/**
 * Flow control like TCP's: the streams are FctcpCongestionControl instances; the clock is not
 * used.
 */
public class TcpFlowFactory implements ConnectionFactory4 {

    TcpFlowFactory() {
    }

    public StreamHandler create(Settings settings, ConnectionSettings channelSettings, Clock clock) {
        return new FctcpCongestionControl(settings, channelSettings);
    }
}
