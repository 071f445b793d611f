/*
 * Base for an incoming HTTP request that takes part in a component's shutdown handling. Subclasses
 * supply the session, the streams and the way a response header is sent. notFound and
 * rejectWithCode both go through reject, which logs and then sends a header with the given code
 * and message.
 */
package prirono;

import prirono.syncexec2.ShutdownHandler2;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public abstract class HttpRequest extends ShutdownHandler2 {
    public long requestId;
    protected String prefix;
    protected String path;

    public abstract HttpRequestHeader getSession();

    public final String getPath() {
        return path;
    }

    public abstract ComponentMapper getInput();

    public abstract ComponentMapper getOutput();

    public abstract ConnectionContext2 newResponse(OctoBuffer base);

    public abstract ByteStream getHeaders();

    public abstract void sendHeaders(int flags, ValueListener reg);

    public abstract void send(HttpResponseHeader resp);

    /**
     * The request is aborted while it still runs; the reason may carry the status to answer with.
     */
    public abstract void onAbort(Signal reason);

    public final void notFound() {
        // The message names the full URL as prefix followed by path.
        reject(404, "This URL does not exist:\r\n" + prefix + path);
    }

    public final void reject(int code, String msg) {
        Log.log("Rejecting " + this + ":\n" + code + " " + msg, 10, "disHTTPreq");
        send(new HttpResponseHeader(code, msg));
    }

    public final void rejectWithCode(int code) {
        // The message is HttpUtil's status text for the code.
        reject(code, HttpUtil.getStatusText(code));
    }

    @Override
    public String toString() {
        return new StringBuilder().append("HTTP request for ").append(getSession().getPath()).toString();

    }

    protected HttpRequest(SyncTSComponent component, String prefix, String path) {
        super(component);
        this.prefix = prefix;
        this.path = path;
    }
}
