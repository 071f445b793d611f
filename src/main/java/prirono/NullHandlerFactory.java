/*
 * A transport factory that opens nothing: openRequest and openResponse ignore their arguments and
 * return null for every request and response.
 */
package prirono;

public class NullHandlerFactory
        implements TransportFactory
{
    NullHandlerFactory() {}

    public HttpLoaderBase openRequest
            (
                final SocketSystem $,
                final HttpAddress url,
                final ConnectOptions c,
                final HttpRequestHeader h)
    {
        return null;
    }

    public StreamComponent openResponse
        (
            final SocketSystem $,
            final HttpAddress url,
            final ConnectOptions c,
            final HttpRequestHeader h)
    {
        return null;
    }

}
