package prirono;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.util.InputStreams;
import prirono.util.OctoBuffer;
import prirono.util.ParseException;

/**
 * Sends one log request of an HttpLogSender and reads the response, run on the sender's
 * component while the sender waits for it. The request goes to the log server directly, or to
 * the HTTP proxy of the route with the full URL of the server. The response, with its body read
 * by its content length, in chunks, or up to the end of the connection, is put in the response
 * slot; a failure is put in the error slot instead.
 */
public class SendLogRequestTask implements Runnable {

    /** How long connecting and each read may take. */
    private static final int TIMEOUT = 30000;

    /** The largest response body taken. */
    private static final int MAX_BODY = 4 * 1024 * 1024;

    final HttpLogSender owner;
    private final OctoURL logServer;
    private final ConnectOptions route;
    private final HttpRequestHeader request;
    private final CompletionResult[] errorResult;
    private final HttpResponseHeader[] responseResult;

    SendLogRequestTask(HttpLogSender owner, OctoURL logServer, ConnectOptions route, HttpRequestHeader request,
            CompletionResult[] errorResult, HttpResponseHeader[] responseResult) {
        this.owner = owner;
        this.logServer = logServer;
        this.route = route;
        this.request = request;
        this.errorResult = errorResult;
        this.responseResult = responseResult;
    }

    public void run() {
        Socket socket = new Socket();
        try {
            String host;
            int port;
            if (this.route != null && this.route.httpProxy && this.route.proxyHost != null) {
                host = this.route.proxyHost.getHostString();
                port = this.route.proxyHost.getPort();
                // A proxy is given the full URL of the server.
                this.request.setFile(this.logServer.toString());
            } else {
                HostPort server = this.logServer.getHostPort();
                host = server.getHost();
                port = server.getPort();
            }
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);

            OutputStream out = socket.getOutputStream();
            out.write(this.request.toBytes().readRest());
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            HttpResponseHeader response = new HttpResponseHeader(InputStreams.wrap(in));
            response.setBodyStream(readBody(in, response));
            this.responseResult[0] = response;
        } catch (IOException e) {
            this.errorResult[0] = Reasons.reasonWithText(40102, "Log request to " + this.logServer + " failed: " + e);
        } catch (ParseError e) {
            this.errorResult[0] = Reasons.reasonWithText(40104, "Bad response from " + this.logServer + ": " + e.getMessage());
        } catch (ParseException e) {
            this.errorResult[0] = Reasons.reasonWithText(40104, "Bad chunked body from " + this.logServer + ": " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.log("Closing the connection to " + this.logServer + " failed: " + e, 20, "HttpLogSn2");
            }
        }
    }

    /**
     * Reads the body the response announces.
     */
    private OctoBuffer readBody(InputStream in, HttpResponseHeader response) throws IOException, ParseException {
        OctoBuffer body = new OctoBuffer();
        long length = response.getContentLength(this.request.getMethod());
        if (response.isChunked()) {
            OctoBuffer raw = new OctoBuffer();
            ChunkedReader chunks = new ChunkedReader(raw);
            byte[] block = new byte[4096];
            while (body.remaining() <= MAX_BODY) {
                int n = in.read(block);
                if (n < 0) {
                    throw new IOException("Connection ended inside the chunked body");
                }
                raw.writeBytesRange(block, 0, n);
                if (chunks.read(body, MAX_BODY, response) == -1) {
                    break;
                }
            }
        } else if (length >= 0) {
            readFully(in, body, (int) Math.min(length, MAX_BODY));
        } else {
            // Without a length the body ends with the connection.
            readFully(in, body, -1);
        }
        return body;
    }

    /**
     * Reads count bytes, or up to the end of the stream when count is negative.
     */
    private static void readFully(InputStream in, OctoBuffer body, int count) throws IOException {
        byte[] block = new byte[4096];
        int left = count < 0 ? MAX_BODY : count;
        while (left > 0) {
            int n = in.read(block, 0, Math.min(block.length, left));
            if (n < 0) {
                if (count < 0) {
                    return;
                }
                throw new IOException("Connection ended " + left + " bytes before the end of the body");
            }
            body.writeBytesRange(block, 0, n);
            left -= n;
        }
    }
}
