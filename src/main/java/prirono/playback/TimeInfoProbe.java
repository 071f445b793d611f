package prirono.playback;

import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.Log;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.util.AttributeParser;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * TimeInfoProbe asks for the time info of a player and passes the
 * answer on to the listener.
 */


public final class TimeInfoProbe
    extends prirono.syncexec2.CancellableOperation implements ProtocolConstants
{
    /* parent session */
    private PlaySession session;

    private String transactionId;
    private String pid = null;
    private TimeInfoListener listener;

    public TimeInfoProbe(final PlaySession parent, final String transactionId,
        final TimeInfoListener listener)
    {
        super(parent.component);
        this.session = parent;
        this.transactionId = transactionId;
        this.listener = listener;
    }

    private String logTag()
    {
        return session.logName() + "-ti";
    }

    /**
     * Must be called before start; otherwise onStart finishes with an internal error.
     */
    protected void setPid(final String playerId)
    {
        this.pid = playerId;
    }

    @Override
    protected void onStart()
    {
        if(pid == null) {
            finish(ProblemFactory.localInternalError("Pid of probetime must be set before calling start."));
            return;
        }
        final XmlNode eventNode = new XmlNode("e");
        eventNode.setAttribute("cmd", "probetime");
        eventNode.setAttribute("pid", pid);
        eventNode.setAttribute("tid", transactionId);
        // Logs are switched off in the request unless includeLogs is set.
        if(!includeLogs) {
            eventNode.setAttribute("logsua", "false");
            eventNode.setAttribute("logpm", "false");
        }
        session.forwardNode(eventNode);
    }

    // true if the received xml was for this probe.
    public boolean handleTimeInfo(XmlNode e)
    {
        if(isShutdown()) return false;
        final String request = e.resolveEntityOrDefault("cmd", "");
        // tid is matched against transactionId, so several probes can share one session.
        final String callBack = e.resolveEntityOrDefault("tid", "");

        if(!(request.equals("timeinfo") && (callBack.equals(transactionId))))
        {
            return false;
        }
        // Marks the node so AbstractSession.accept stops offering it to other listeners.
        e.setAttribute("hasBeenHandled", "true");
        final TimeInfo result = parseTimeInfo(e);
        Log.log("Got " + result, 15, logTag());
        // The probe is finished before the listener is called.
        finish(prirono.syncexec2.Reasons.reasonFor(40001));
        /**
         * notify the api-user that we got the data he asked for
         */
        listener.gotTimeInfo(result);
        return true;
    }

    /**
     * resolved the xml tags within e.
     * If e had a subtag called "VOD", the return value can be safely cast
     * to TimeInfoOnDemand, and otherwise to TimeInfoLive.
     */
    protected static TimeInfo parseTimeInfo(XmlNode e)
    {
        // wallclock is -1 when absent.
        final long wallClock = AttributeParser.getLongAttribute(e, "wallclock", -1);

        // A VOD child selects on-demand parsing of that child; otherwise the whole node is parsed
        // as live.
        final XmlNodeBase vod = e.findChild("VOD", null);
        if(vod == null)
        {
            final TimeInfoLive tiLive = new TimeInfoLive(wallClock, e);
            return tiLive;
        }
        else
        {
            final TimeInfoOnDemand tiOnDemand = new TimeInfoOnDemand(wallClock, vod);
            return tiOnDemand;
        }
    }

	public boolean includeLogs = false;
}
