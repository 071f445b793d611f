package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A split stream address: one logical stream carried over several stream addresses at once,
 * balanced between them. A connection is a split socket; a listener takes the parts that arrive
 * on each address and joins them.
 */
public final class SplitStream extends AbstractPacketFactory {

    /** How many bytes a stream may carry before it is balanced again. */
    static final int DEFAULT_BUDGET = 1 << 20;

    /** The stream addresses the parts go over. */
    final ComponentMapper[] delegates;

    /** The labels of the parts, one per delegate. */
    final ConnectionLabel[] splitInfos;

    /** How many bytes a stream may carry before it is balanced again. */
    final int budget;

    SplitStream(ComponentMapper[] delegates) {
        this(delegates, ConnectionLabel.createNames(delegates), DEFAULT_BUDGET, null);
    }

    SplitStream(ComponentMapper[] delegates, ConnectionLabel[] splitInfos, int budget, MapCollection properties) {
        super(properties);
        this.delegates = delegates;
        this.splitInfos = splitInfos;
        this.budget = budget;
    }

    /**
     * Listens on every delegate; each part that arrives is joined into a split socket handed to the
     * listener returned.
     */
    @Override
    public Delegate create(SocketSystem system) {
        final SocketListener sink = new SocketListener(system.component, this);
        final RouteAttempt[] streams = new RouteAttempt[delegates.length];
        RouteAttempt.fill(splitInfos, streams);
        for (int i = 0; i < delegates.length; i++) {
            final Listener part = delegates[i].createWithContext(system, new StreamPacketHandler(this, sink, streams, i));
            sink.addCloseListener(new CloseTask(part));
        }
        sink.start();
        return sink;
    }

    /**
     * Connects a split socket that opens its parts over the delegates as it balances.
     */
    @Override
    public ErrorResult create(SocketSystem system, ConnectOptions options, OctoBuffer buffer) {
        if (options == null) return ErrorResult.withCode(system, this, 40027);
        final RouteAttempt[] streams = new RouteAttempt[delegates.length];
        RouteAttempt.fill(splitInfos, streams);
        final ErrorResult result = new ErrorResult(system, this);
        final SplitSocket socket = new SplitSocket(system.component, new StreamPacket(delegates[0]), this, streams, false);
        socket.startBalancing();
        result.setResult(socket);
        return result;
    }

    @Override
    public AbstractPacketFactory withSettings(TransformContext context) {
        final ComponentMapper[] mapped = new ComponentMapper[delegates.length];
        boolean changed = false;
        for (int i = 0; i < delegates.length; i++) {
            mapped[i] = delegates[i].withProperties(context);
            if (mapped[i] != delegates[i]) changed = true;
        }
        final MapCollection props = context.computeMap(this);
        if (!changed && props == properties) return this;
        return new SplitStream(mapped, ConnectionLabel.createNames(mapped), budget, props);
    }

    @Override
    public ConfigNode getParent() {
        return null;
    }

    /**
     * A split needs every one of its streams, so it ranks as the last of them.
     */
    @Override
    public int getPriority() {
        int priority = 0;
        for (int i = 0; i < delegates.length; i++) priority = Math.max(priority, delegates[i].getPriority());
        return priority;
    }

    @Override
    public int getKind() {
        int kind = 0;
        for (int i = 0; i < delegates.length; i++) kind |= delegates[i].getKind();
        return kind;
    }

    @Override
    protected boolean isValidValue(Object o) {
        if (!(o instanceof SplitStream)) return false;
        final SplitStream other = (SplitStream) o;
        if (other.delegates.length != delegates.length) return false;
        for (int i = 0; i < delegates.length; i++) {
            if (!delegates[i].equals(other.delegates[i])) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0x5b117;
        for (int i = 0; i < delegates.length; i++) h = h * 31 + delegates[i].hashCode();
        return h;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return withSettings(context);
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        final CircularList children = new CircularList();
        for (int i = 0; i < delegates.length; i++) children.add(delegates[i].toXmlNode());
        return new XmlNode("split4", map, children);
    }

    public TextAppender renderTo(TextAppender target) {
        target.appendText("split(");
        for (int i = 0; i < delegates.length; i++) {
            if (i > 0) target.appendChar(',');
            target.appendText(delegates[i].toString());
        }
        return target.appendChar(')');
    }

    /** Closes the listener of one part when the split listener ends. */
    static final class CloseTask implements Runnable {
        private final Listener part;

        CloseTask(Listener part) {
            this.part = part;
        }

        public void run() {
            part.close();
        }
    }
}
