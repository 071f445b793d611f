package prirono;

/**
 * Opens the handlers of HTTP requests and responses for an address.
 */
public interface HandlerFactory {

	/**
	 * @return the loader of a request to the address, or null if none is opened
	 */
	HttpLoaderBase openRequest(SocketSystem system, HttpAddress url, ConnectOptions options, HttpRequestHeader header);

	/**
	 * @return the component answering a request at the address, or null if none is opened
	 */
	StreamComponent openResponse(SocketSystem system, HttpAddress url, ConnectOptions options, HttpRequestHeader header);
}
