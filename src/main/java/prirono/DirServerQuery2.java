package prirono;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import prirono.syncexec2.HttpOperation;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/**
 * The HTTP POST of one DirectoryQuery. The directory servers are tried one after the other on a
 * worker thread, over java.nio with a 20 second limit each; the first that answers 200 wins and
 * its XML body goes to DirectoryQuery.handleResponse on the component. If none answers, the
 * operation fails with the code of the last failure.
 */
public final class DirServerQuery2 extends HttpOperation {

    private static final int TIMEOUT = 20000;

    final DirectoryQuery owner;
    private final String name;
    private final HostPort2[] servers;
    private final HttpRequestHeader request;

    DirServerQuery2(DirectoryQuery owner, SocketSystem setup, String name, AddressSet servers, HttpRequestHeader request) {
        super(DirectoryQuery.getClient(owner).component, name);
        this.owner = owner;
        this.name = name;
        final ConfigNode[] entries = servers.getEntries();
        this.servers = new HostPort2[entries.length];
        for (int i = 0; i < entries.length; i++) {
            this.servers[i] = entries[i].getLeafType();
        }
        // HTTP/1.0 without keep-alive: the reply is not chunked and ends when the server closes.
        request.setProtocol("HTTP/1.0");
        request.setHeader(HeaderName.CONNECTION, "close");
        this.request = request;
    }

    @Override
    protected void doStart() {
        setAddressCount(this.servers.length);
        if (isShutdown()) {
            return;
        }
        final SocketAddress[] targets = new SocketAddress[this.servers.length];
        final byte[][] requests = new byte[this.servers.length][];
        for (int i = 0; i < this.servers.length; i++) {
            targets[i] = SocketAddresses.toSocketAddress(this.servers[i]);
            this.request.setHeader(HeaderName.HOST, this.servers[i].toString());
            requests[i] = this.request.toBytes().toByteArray();
        }
        scheduleTimeout(TIMEOUT * this.servers.length + 5000);
        new LogBase(this.name, 1, new Exchange(this, this.component, targets, requests)).start();
    }

    /**
     * Runs on the component with the outcome of the exchange.
     */
    private void deliver(int code, String text, byte[] body) {
        if (isShutdown()) {
            return;
        }
        if (code != 40001) {
            Log.log(this + " failed: " + text, 15, "dirclient");
            shutdown(code, Reasons.reasonWithText(code, text));
            return;
        }
        final XmlNode response;
        try {
            response = XmlParser.parseBytes(body);
        } catch (ContextException e) {
            Log.log(e, "Bad dirserver response", 12, "dirclient");
            shutdown(40104, Reasons.reasonWithText(40104, "bad dirserver response: " + e.getMessage()));
            return;
        }
        DirectoryQuery.handleResponse(this.owner, response);
        shutdown(40001, Reasons.DEFAULT);
    }

    @Override
    public String toString() {
        return "dirserver POST of " + this.owner;
    }

    /**
     * The exchange on the worker thread; it only reads its own fields and posts its outcome.
     */
    static final class Exchange implements ThrowingAction {
        private final DirServerQuery2 query;
        private final SyncTSComponent component;
        private final SocketAddress[] targets;
        private final byte[][] requests;

        Exchange(DirServerQuery2 query, SyncTSComponent component, SocketAddress[] targets, byte[][] requests) {
            this.query = query;
            this.component = component;
            this.targets = targets;
            this.requests = requests;
        }

        public void invoke() {
            int code = 40003;
            String text = "no dirserver address";
            for (int i = 0; i < this.targets.length; i++) {
                final byte[] reply;
                try {
                    reply = exchange(this.targets[i], this.requests[i]);
                } catch (IOException e) {
                    code = 40102;
                    text = this.targets[i] + ": " + e.getMessage();
                    continue;
                }
                final int end = headerEnd(reply);
                if (end < 0) {
                    code = 40104;
                    text = this.targets[i] + ": no complete HTTP header";
                    continue;
                }
                final byte[] head = new byte[end];
                System.arraycopy(reply, 0, head, 0, end);
                final HttpResponseHeader header;
                try {
                    header = new HttpResponseHeader(head);
                } catch (ParseError e) {
                    code = 40104;
                    text = this.targets[i] + ": " + e.getMessage();
                    continue;
                }
                if (header.getStatusCode() != 200) {
                    code = 40029;
                    text = this.targets[i] + " answered " + header.getStatusCode();
                    continue;
                }
                final byte[] body = new byte[reply.length - end];
                System.arraycopy(reply, end, body, 0, body.length);
                this.component.post(new Delivery(this.query, 40001, null, body));
                return;
            }
            this.component.post(new Delivery(this.query, code, text, null));
        }

        /**
         * @return the index just past the blank line that ends the header, or -1
         */
        private static int headerEnd(byte[] reply) {
            for (int i = 3; i < reply.length; i++) {
                if (reply[i] == '\n' && reply[i - 1] == '\r' && reply[i - 2] == '\n' && reply[i - 3] == '\r') {
                    return i + 1;
                }
            }
            return -1;
        }

        /**
         * Connects, sends the request and reads until the server closes, all within TIMEOUT.
         */
        private static byte[] exchange(SocketAddress target, byte[] request) throws IOException {
            final long deadline = System.currentTimeMillis() + TIMEOUT;
            final SocketChannel channel = SocketChannel.open();
            final Selector selector = Selector.open();
            try {
                channel.configureBlocking(false);
                if (!channel.connect(target)) {
                    final SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
                    while (!channel.finishConnect()) {
                        await(selector, deadline, "connect");
                    }
                    key.interestOps(0);
                }
                final ByteBuffer out = ByteBuffer.wrap(request);
                final SelectionKey key = channel.register(selector, SelectionKey.OP_WRITE);
                while (out.hasRemaining()) {
                    if (channel.write(out) == 0) {
                        await(selector, deadline, "send");
                    }
                }
                key.interestOps(SelectionKey.OP_READ);
                final ByteArrayOutputStream in = new ByteArrayOutputStream();
                final ByteBuffer buffer = ByteBuffer.allocate(8192);
                for (;;) {
                    final int n = channel.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    if (n == 0) {
                        await(selector, deadline, "reply");
                        continue;
                    }
                    in.write(buffer.array(), 0, n);
                    buffer.clear();
                }
                return in.toByteArray();
            } finally {
                selector.close();
                channel.close();
            }
        }

        private static void await(Selector selector, long deadline, String phase) throws IOException {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0 || selector.select(left) == 0 && System.currentTimeMillis() >= deadline) {
                throw new IOException("timeout during " + phase);
            }
            selector.selectedKeys().clear();
        }
    }

    /**
     * Takes the outcome of the exchange to the component.
     */
    static final class Delivery implements Runnable {
        private final DirServerQuery2 query;
        private final int code;
        private final String text;
        private final byte[] body;

        Delivery(DirServerQuery2 query, int code, String text, byte[] body) {
            this.query = query;
            this.code = code;
            this.text = text;
            this.body = body;
        }

        public void run() {
            this.query.deliver(this.code, this.text, this.body);
        }
    }
}
