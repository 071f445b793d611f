/*
 * Opens request and response channels for an HTTP address; DEFAULT is a NullHandlerFactory.
 */
package prirono;

public interface TransportFactory {

    public static final TransportFactory DEFAULT = new NullHandlerFactory();

    HttpLoaderBase openRequest(SocketSystem sys, HttpAddress dest, ConnectOptions configs, HttpRequestHeader request);

    StreamComponent openResponse(SocketSystem sys, HttpAddress dest, ConnectOptions configs, HttpRequestHeader request);
}
