/*
 * Drives one play request over a pull session. attachAndStart stores the pull session and starts
 * the operation, whose onStart checks the session, assigns a fresh pid, registers with the pull
 * session and sends a play command carrying the params and a seek child. Incoming nodes reach
 * accept, which keeps only those with this pid and handles url replies, stop acknowledgements,
 * stream status and time info. stopPlay finishes the operation, sets a pid preventor and sends a
 * stop command; the later isstopped2 reply removes the preventor.
 */
package prirono.playback;

import prirono.Log;
import prirono.client.Problem;
import prirono.client.NodeSink;
import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

public final class PlaySession extends CancellableOperation implements NodeSink, ProtocolConstants {
    /**
     * Shared by all instances. Each started session takes the next value as its pid, so the first
     * gets "1" and the second "2".
     */
    private static int sessionCounter = 0;

    private boolean seekIssued = false;

    public Runnable onStart = null;

    private PullSession pullSession = null;

    private String playId = null;
    /**
     * Values 2 and 3 build a liveseek child and 4 to 6 an ondseek child with scales ot, mt and pm.
     * Any other value sends no seek.
     */
    private byte seekType;
    private long seekValue;
    /**
     * Latest probe from requestTimeInfo. accept offers each matched node to it before the generic
     * timeinfo branch.
     */
    private TimeInfoProbe timeRequest = null;

    /**
     * Set only by the private constructor. The public constructors pass null, so the localput
     * attribute is left out.
     */
    private final String localPut;

    /**
     * Last reported status values. Their setIfChanged results decide whether the listener is
     * called again.
     */
    private final StringChangeTracker baseStreamStatus = new StringChangeTracker(this);
    private final IntChangeTracker rateStatus = new IntChangeTracker(this);
    private final StringChangeTracker sourceStatus = new StringChangeTracker(this);
    private final StringChangeTracker mcastStatus = new StringChangeTracker(this);

    /**
     * Extra attributes copied onto the play command node in onStart.
     */
    private final HashMap playParams = new HashMap();

    private static String nextPlayId() {
        sessionCounter++;
        return sessionCounter+"";
    }

    public void putAllParams(MapCollection pairs) {
        playParams.putAll(pairs);
    }

    private PlaySession(byte seekType,long seekValue,SyncTSComponent component,String localPut) {
        super(component);
        this.seekType = seekType;
        this.seekValue = seekValue;
        this.localPut = localPut;
    }


    public PlaySession(byte seekType,long seekValue,SyncTSComponent component) {
        this(seekType,seekValue,component,null);
    }

    /**
     * Used to restart a play session. It keeps the seek, component, onStart and params, but not
     * the pid, pull session or time probe, and registers no close callbacks.
     */
    public PlaySession(PlaySession ps) {
        this(ps.seekType,ps.seekValue,ps.component);
        this.onStart = ps.onStart;
        this.playParams.putAll(ps.playParams);
    }

    /**
     * pullSession is null until attachAndStart, so forwarding needs that call first.
     */
    protected void forwardNode(XmlNode node) {
        pullSession.sendNode(node);
    }


    public void attachAndStart(PullSession pullSession) {
        this.pullSession = pullSession;
        start();
    }

    /**
     * The callback is wrapped in a SessionRunnable and added to the base operation's runnable
     * list, the same list onStart adds to.
     */
    public void runOnClose(Runnable callback) {
        addRunnable(new SessionRunnable(this,callback));
    }

    @Override
    protected void onStart() {
        // Both checks finish the operation with a local internal error instead of throwing, so
        // callers see the failure as this session's result.
        if (pullSession==null) {
            finish(ProblemFactory.localInternalError("Pull session must be set before calling start."));
            return;
        }
        if (!pullSession.isReady()) {
            finish(ProblemFactory.localInternalError("Pull session must be open before calling start."));
            return;
        }

        // Runs before the pid is assigned. The player sets a SeekStartTask here to switch its
        // status to play-initializing.
        if (onStart!=null)
            onStart.run();

        playId = nextPlayId();
        watchChild(pullSession);

        // The Runnable returned by the pull session is held by this operation alongside the start
        // handler below.
        addRunnable(pullSession.registerPlaySession(this,false));

        addRunnable(new PlayStartHandler(this));

        XmlNode node = new XmlNode("e");
        node.setAttribute("cmd", "play");
        node.setAttribute("pid",playId);
        if (!playParams.isEmpty()) {
            node.putAllAttributes(playParams);
        }

        if (localPut!=null)
            node.setAttribute("localput",localPut);

        // wantsTimeInfo is set by the player only when a time info listener exists at the time the
        // pull session is created.
        if (pullSession.wantsTimeInfo)
            node.setAttribute("sendtime","true");

        XmlNode seekNode = buildSeekNode();
        if (seekNode!=null)
            node.addChild(seekNode);

        // Reports the tracker values held at start, but only if this is the pull session's current
        // play session.
        updateStreamInfo();
        updateSourceInfo();

        // The play command goes out before the probe starts, so the probe's request follows it on
        // the pull session.
        pullSession.sendNode(node);

        // A probe requested before start waited here, and now receives the pid.
        if (timeRequest!=null) {
            timeRequest.setPid(playId);
            timeRequest.start();
        }

    }

    private void updateStreamInfo() {
        // Only the pull session's current play session may reach the listener; any other just
        // logs.
        if (pullSession.isCurrent(this)) {
            pullSession.listener.gotBaseStreamInfo(baseStreamStatus.value, rateStatus.value);
        } else {
            Log.log("We got some new current stream info, but not for the current play session.", 15, logName());
        }
    }

    private void updateSourceInfo() {
        if (pullSession.isCurrent(this)) {
            pullSession.listener.gotStreamInfo(sourceStatus.value, mcastStatus.value);
        } else {
            Log.log("We got some new current stream source info, but not for the current play session.", 15, logName());
        }
    }

    /**
     * Before start the probe only waits; onStart gives it the pid. A later request replaces the
     * earlier probe.
     */
    public void requestTimeInfo(boolean includeLogs,TimeInfoListener tiListener) {
        // Once the operation is shut down, no probe is created.
        if (isShutdown()) return;

        // Needs pullSession, which attachAndStart sets, to hand out the request id.
        TimeInfoProbe tip = new TimeInfoProbe(this,pullSession.newRequestId()+"",tiListener);
        tip.includeLogs = includeLogs;
        attachChild(tip);
        timeRequest = tip;
        if (isStarted()) {
            timeRequest.setPid(playId);
            timeRequest.start();
        }
    }

    /**
     * Before attach and start this gives "null-playX". With pull session name "p1" and pid 3 it
     * gives "p1-play3".
     */
    protected String logName() {
        String sessionName = pullSession==null?"null":pullSession.name;
        String localPlayId = playId==null?"X":playId;
        return sessionName+"-play"+localPlayId;
    }

    public void stopPlay(Signal s) {
        Log.log("Stop called on play session.", 15, logName());

        // A session that is not running just completes with the given signal, and no stop command
        // is sent.
        if (!isRunning()) {
            finish((CompletionResult)s);
            return;
        }

        // No stop command is sent either when the parent pull session is already shut down.
        if (pullSession!=null && pullSession.isShutdown()) {
            Log.log("Stop called on play session, but parent pull session is also shut down, so we do nothing here.", 15, logName());
            finish((CompletionResult)s);
            return;
        }


        Log.log(pullSession+"Stopping play session.", 15, logName());

        // Keyed by the pid. It stays until an isstopped2 reply reaches accept for a session that
        // is no longer running.
        addPreventor(playId+"");


        // The operation finishes before the stop node is sent. In accept, isstopped2 for a session
        // no longer running only removes the preventor.
        finish((CompletionResult)s);


        XmlNode stopNode = new XmlNode("e");
        stopNode.setAttribute("cmd", "stop2");
        stopNode.setAttribute("pid",playId+"");
        pullSession.sendNode(stopNode);
    }

    /**
     * For example, seekType 4 with seekValue 5000 returns an ondseek node with value 5000 and
     * scale ot.
     */
    private XmlNode buildSeekNode() {
        switch(this.seekType) {
            case 2:
                return new XmlNode("liveseek").setAttribute("extralatency",seekValue+"");
            case 3:
                return new XmlNode("liveseek").setAttribute("starttime",seekValue+"");
            case 4:
                return new XmlNode("ondseek").setAttribute("value",seekValue+"").setAttribute("scale","ot");
            case 5:
                return new XmlNode("ondseek").setAttribute("value",seekValue+"").setAttribute("scale","mt");
            case 6:
                return new XmlNode("ondseek").setAttribute("value",seekValue+"").setAttribute("scale","pm");
            default:
                return null;
        }
    }

    /**
     * Fallback offset for a url reply without a seekoffset; -1 means unknown. For type 6 a size of
     * 120000 and a seekValue of 250 give (120000/1000)*250 = 30000, with integer division first. A
     * hint of -1 falls back to the resolved duration, and -1 there too returns -1.
     */
    private long seekOffsetFor(long sizeHint) {
        switch(this.seekType) {
            case 2:
                return seekValue;
            case 3:
                return -1;
            case 4:
                return -1;
            case 5:
                return seekValue;
            case 6:
                long size = sizeHint;
                if (size==-1)
                    size = pullSession.streamState.getResolvedDuration();
                if (size==-1)
                    return -1;
                return (size / 1000) * seekValue;
            default:
                return -1;
        }
    }


    /**
     * A missing pid compares as the empty string. Before start, playId is null and the comparison
     * is against "null". Nodes that match are marked hasBeenHandled.
     */
    public void accept(XmlNode node) {
        if (!node.resolveEntityOrDefault("pid","").equals(playId+""))
            return;
        node.setAttribute("hasBeenHandled","true");

        String cmd = node.resolveEntityOrDefault("cmd","");

        if (cmd.equals("url")) {
            String playerUrl = node.resolveEntityOrDefault("playerurl",null);
            // A missing playerurl fails the whole pull session, not just this play.
            if (playerUrl==null)
                pullSession.fail("no playerurl attribute in url");
            else {
                try {
                    boolean playAfter = node.resolveEntityOrDefault("playafterbuffer","false").equalsIgnoreCase("true");
                    // A missing duration or seekoffset reads as -1.
                    long duration = AttributeParser.parseLong(node.resolveEntityOrDefault("duration","-1"));
                    long offset = AttributeParser.parseLong(node.resolveEntityOrDefault("seekoffset","-1"));

                    // -1 means the server gave no offset, so one is derived from the requested
                    // seek.
                    if (offset==-1) {
                        Log.log("Setting seek-off-set from requested position.", 10, logName());
                        offset = seekOffsetFor(duration);
                    }
                    seekIssued = true;

                        // The url is delivered only once the pull session's stream state is
                        // resolved. Until then it is parked as the resolved callback, replacing
                        // any earlier one.
                        if (pullSession.streamState.canResolveNow())
                            pullSession.streamState.setDurationFromUrl(duration);

                        if (pullSession.streamState.isResolved())
                            pullSession.deliverUrl(playerUrl,duration,offset,playAfter);
                        else {
                            Log.log("Delaying url since listeninfo has not been resolved yet.", 15, logName());
                            pullSession.streamState.resolvedCallback = new DelayedUrlTask(this,playerUrl, duration, offset, playAfter);
                        }
                } catch(ContextException ex) {
                    // Parse errors also fail the pull session.
                    pullSession.fail("Integer parse error in url: "+ex);
                }
            }
        }
        else if (cmd.equals("isstopped2")) {
            // A running session finishes with the problem carried by the node. One already
            // finished, as after stopPlay, only drops the pid preventor.
            if (isRunning())
                finish(Problem.fromXml(node,true));
            else
                removePreventor(playId+"");
        }
        else if (cmd.equals("statusstream")) {
            // The non-short-circuit | runs both setIfChanged calls even when the first reports a
            // change. With || the rate tracker would miss updates.
            if (baseStreamStatus.setIfChanged(node.resolveEntityOrDefault("stream",null)) | rateStatus.setIfChanged(AttributeParser.toInt(node.resolveEntityOrDefault("rateset","-1"),-1)))
                updateStreamInfo();

            if (sourceStatus.setIfChanged(node.resolveEntityOrDefault("source",null)) | mcastStatus.setIfChanged(node.resolveEntityOrDefault("mcaststatus",null)))
                updateSourceInfo();
        }
        else if (timeRequest!=null && timeRequest.handleTimeInfo(node)) {
            Log.log("Time req answered. ", 15, logName());
        }
        else if (cmd.equals("timeinfo") && !node.isKnownEntity("tid")) {
            TimeInfo info = TimeInfoProbe.parseTimeInfo(node);
            Log.log("Got "+info, 15, logName());
            pullSession.listener.gotTimeInfo(info);
        }
        else {
            Log.log("Unknown message with pid "+playId+": "+cmd, 15, logName());
        }

    }

    /**
     * Static package-level accessors that expose the pull session, trackers and refresh methods to
     * other classes in this package.
     */
    static PullSession pullSessionOf(PlaySession session) {
        return session.pullSession;
    }

    static StringChangeTracker baseStreamStatusOf(PlaySession session) {
        return session.baseStreamStatus;
    }

    static IntChangeTracker rateStatusOf(PlaySession session) {
        return session.rateStatus;
    }

    static void refreshStreamInfo(PlaySession session) {
        session.updateStreamInfo();
    }

    static StringChangeTracker sourceStatusOf(PlaySession session) {
        return session.sourceStatus;
    }

    static StringChangeTracker mcastStatusOf(PlaySession session) {
        return session.mcastStatus;
    }

    static void refreshSourceInfo(PlaySession session) {
        session.updateSourceInfo();
    }

}
