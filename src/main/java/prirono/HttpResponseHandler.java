/*
 * Acts on the response header a client's connection received. Status 200 runs the success
 * callback. Status 204 restores the client's listener, resets the connection and recycles its
 * stream. Any other status is logged twice and fails the client with code 40104.
 */
package prirono;

public class HttpResponseHandler implements Runnable {
    private final Runnable onSuccess;
    final HttpClient client;

    HttpResponseHandler(HttpClient client, Runnable onSuccess) {
        this.client = client;
        this.onSuccess = onSuccess;
    }

    public void run() {
        HttpResponseHeader result = HttpClient.getConnection(client).getResponse();

        if (result.getStatusCode() == 200) // OK, real response
            onSuccess.run();
        else if (result.getStatusCode() == 204) {
            HttpClient.getConnection(client).setListener(HttpClient.getListener(client));
            HttpClient.getConnection(client).reset();
            Http11Stream.recycle(HttpClient.getStream(client));
        } else {
            Log.log("Protocol error: Client received response\n" + result + "\nfrom " +
                     HttpClient.getConnection(client).getAddress(), 10, "httpstream");
            Log.log("Protocol error: received unexpected response entity:\n" +
                     ((result == null)?"":result.getBodyString()) + "\nfrom " + HttpClient.getStream(client).getRemote(),
                    10, "httpstream");
            HttpClient.fail(client, 40104);
        }
    }
}
