package prirono;

/**
 * The default ("new") flow control factory: packet exchange as AckCounter does it, with the
 * flowcontrolpars parameters, in order, replacing sendMaxForEachRemotePacket,
 * remoteSendForEachReceived10 and remoteSendMax. Missing or null parameters keep the values of
 * the connection settings.
 */
public final class ExchangeFactory implements ConnectionFactory4 {

    private final Object[] parameters;

    ExchangeFactory(Object[] parameters) {
        this.parameters = parameters;
    }

    public StreamHandler create(Settings settings, ConnectionSettings channelSettings, Clock clock) {
        channelSettings.sendMaxForEachRemotePacket = parameter(0, channelSettings.sendMaxForEachRemotePacket);
        channelSettings.remoteSendForEachReceived10 = parameter(1, channelSettings.remoteSendForEachReceived10);
        channelSettings.remoteSendMax = parameter(2, channelSettings.remoteSendMax);
        return new AckCounter(settings, channelSettings);
    }

    private int parameter(int index, int defaultValue) {
        if (this.parameters == null || index >= this.parameters.length || this.parameters[index] == null) {
            return defaultValue;
        }
        return ((Integer) this.parameters[index]).intValue();
    }
}
