package prirono.playback;

import prirono.client.NodeSink;
import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.client.XmlSession;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.MapCollection;
import prirono.StatusListener;
import prirono.Log;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

/**
 * Common code for pull and push sessions.
 */
public abstract class AbstractSession
    extends prirono.syncexec2.CancellableOperation
    implements prirono.client.NodeSink, ProtocolConstants
{
    /** Options added to the messages sent with options. */
    private final HashMap linkOptions = new HashMap();

    /** Time this session was first ready, -1 if it never was. */
    private long startedAt = -1;

    /** Session log tag */
    final String logTag;

    /** this client. (Or it will be, by the time we send. */
    private final XmlSession sessionClient;

    /** the link-options, added to each message sent with options. */
    private MapCollection getLinkOptions()
    {
        return linkOptions;
    }

    public StatusListener statusListener;

    /** this set of xml listeners gets informed of any received xml,
     * until one of them sets the hasBeenHandled flag.
     */
    private InsertionOrderSet listeners;

    public abstract boolean isReady();

    /** Pending tasks - will be cleared immediately after running once the session is ready.
     */
    private CircularArrayList pendingTasks;

    /** Runs the pending tasks once the session is ready, and records the time it first became ready. */
    protected final void runPendingTasks()
    {
        // Does nothing until isReady returns true; tasks queued meanwhile stay pending.
        if (isReady())
        {
            // Only the first ready time is kept.
            if (startedAt == -1)
            {
                startedAt = component.currentTime();
            }
            if (this.pendingTasks != null && !this.pendingTasks.isEmpty())
            {
                final CircularArrayList tasks = this.pendingTasks;
                // The list is detached before running, so each task runs once even if a task calls
                // runPendingTasks again.
                this.pendingTasks = null;
                for (int i = 0; i < tasks.size(); i++)
                {
                    ((Runnable)tasks.get(i)).run();
                }
                return;
            }
        }
    }

    /**
     * Create a new session on the given session client.
     * The url is stored without the prirono:// prefix and without arguments.
     */
    public AbstractSession(final String url, final SyncTSComponent component, XmlSession sessionClient)
    {
        super(component);
        int i = 0;
        if (url.toLowerCase().startsWith("prirono://"))
        {
            i = "prirono://".length();
        }
        final int argIdx = url.indexOf("?");
        /* strip the prirono:// prefix and any arguments */
        if (i == 0 && argIdx == -1) {
            this.url = url;
        } else {
            if(argIdx == -1) {
                this.url = url.substring(i);
            } else {
            this.url = url.substring(i, argIdx);
        }
        }

        this.sessionClient = sessionClient;
        attachWaitingChild(this.sessionClient);
        listeners = new InsertionOrderSet();
        // The session client delivers xml to accept here until a sole receiver replaces the sink.
        this.sessionClient.setNodeSink(this);

        logTag = "ses" + sessionClient.toString();

        addRunnable(new SuaSessionShutdownTask(this));
    }

    /** The url this is a session against (without prirono:// and arguments) */
    protected final String url;

    /** Pass the node on to the session client as is. */
    protected final void sendNode(final XmlNode x) {
        sessionClient.accept(x);
    }

    /**
     * Take the given XmlNode, add the link options (not the passed options) to it
     * and pass it on with a call to .accept on the XmlSession object.
     */
    protected final void sendWithOptions(final XmlNode basicXml)
    {
        // The link options are written into the given node itself.
        basicXml.putAllAttributes(getLinkOptions());
        sessionClient.accept(basicXml);
    }

    /** create a receiver that must be added to the onstart, on which
     * listener.accept will be called when an xml arrives.
     */
    protected final Runnable createReceiver(final NodeSink listener, final boolean soleReceiver)
    {
        // A sole receiver replaces the node sink, so xml then bypasses accept and the listeners
        // set.
        if (soleReceiver)
        {
            // note that this does not remove any current listeners.
            Log.log("XmlReceiver is taking all input.", 15, logTag);
            sessionClient.setNodeSink(listener);
        }
        else
        {
            /** there will be other receivers */
            listeners.add(listener);
        }
        // The caller must add the returned task, as the onStart methods do.
        return new XmlReceiverInputTask(this, soleReceiver, listener);
    }


    /**
     * the session could not succeed; end it with a protocol failure.
     * @param msg info about the unexpected protocol
     */
    protected final void fail(final  String msg)
    {
        finish(ProblemFactory.protocolFailure(msg));
    }


    public String toString()
    {
        return sessionClient.toString();
    }

    /**
     * See if the given {@link XmlNode} is a statusupdate from the client,
     * and if so, trigger our listener.
     *
     * @param e the given xml node (probably received from the client)
     * @return true if it was a statusupdate, false otherwise
     */
    protected final boolean handleStatusUpdate(XmlNode e)
    {
        // we will handle statusupdates in every mode, so get them here
        if (e.resolveEntityOrDefault("cmd", "").equals("statusupdate"))
        {
            if (statusListener != null)
            {
                try {
                    // A missing or unparsable permille fails the session.
                    final int permille = AttributeParser.parseInt(e.resolveEntity("permille"));
                    statusListener.onPermille(permille);
                } catch (ContextException ex) {
                    fail("Could not get permille from statusupdate: " +
                        e.toXmlString());
                }
            }
            // Returns true even without a listener, so status updates never reach handleCommand.
            return true;
        }
        return false;
    }

        /**
         * Subclass abstraction point that handles commands relevant to the subclass.
         */
        protected abstract void handleCommand(final XmlNode xml);


        public final void accept(XmlNode e)
    {
        /* the listeners get the received xml first,
         * until one of them has handled it.
         */

        Object[] keys = listeners.keys();
        // Listeners are offered the node in insertion order.
        for(int i=0; i< keys.length; i++)
        {
            final NodeSink listener = (NodeSink)keys[i];

            listener.accept(e);

            // Stops at the first listener that set hasBeenHandled.
            if(e.resolveEntityOrDefault("hasBeenHandled", "").equalsIgnoreCase("true")) return;
        }

        if (handleStatusUpdate(e)) {
            return;
            }

        // Only nodes no listener handled and that are not status updates get here.
        this.handleCommand(e);
    }

    /**
     * Build an prirono url from the given url, with the given options appended as arguments.
     * @param originalUrl a url, with or without prirono:// and arguments
     * @param overrides options to append as key=value arguments
     * @return the url with the prirono:// prefix and the appended options
     */
    protected final String buildUrl(final String originalUrl, final MapCollection overrides)
    {
        final String protocol;
        if (originalUrl.toLowerCase().startsWith("prirono://"))
        {
            protocol = "";
        }
        else
        {
            protocol = "prirono://";
        }

        if (overrides != null && !overrides.isEmpty())
        {
            String optSep = null;

            // case where the url already has arguments.
            if (originalUrl.indexOf("?") != -1)
            {
                if (originalUrl.endsWith("&"))
                {
                    optSep = "";
                }
                else
                {
                    optSep = "&";
                }
            }

            for (IIterator i = overrides.keyIterator(); i.hasNext();)
            {
                final String option = (String)i.next();
                final String value = (String)overrides.get(option);
                if (optSep == null) optSep = "?";
                else if (optSep.length() > 0 && !optSep.endsWith("&")) optSep += "&";

                optSep += option + "=" + value;
            }

            // case where overrides get added to the url.
            if (optSep == null) {
                    return protocol + originalUrl;
            }
            else
            {
                    return protocol + originalUrl + optSep;
            }
        }
        else
        {
            return protocol + originalUrl;
        }
    }

    static String logTagOf(final AbstractSession session)
    {
        return session.logTag;
    }

    static XmlSession sessionClientOf(final AbstractSession session)
    {
        return session.sessionClient;
    }

    static InsertionOrderSet listenersOf(final AbstractSession session)
    {
        return session.listeners;
    }

}
