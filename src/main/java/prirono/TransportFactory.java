package prirono;

public interface TransportFactory {

    /**
     * Shared default instance, a NullHandlerFactory.
     */
    public static final TransportFactory DEFAULT = new NullHandlerFactory();

    HttpLoaderBase createPrimary(SocketSystem sys, HttpAddress dest, ConnectOptions configs, HttpRequestHeader request);

    StreamComponent createSecondary(SocketSystem sys, HttpAddress dest, ConnectOptions configs, HttpRequestHeader request);
}
