/*
 * Opens a pull session. onStart makes this the session's sole xml receiver and sends an open
 * command built from the link, the variant, the user options and an extralinkoptions child, with
 * the session's link options added on top. accept waits for an isopen reply, keeps its authid, and
 * finishes; a protocol mismatch problem results when the reply lacks protocol2=true. Status
 * updates are passed to the session, and any other command is logged and dropped. The auth id is
 * exposed only once the operation has shut down.
 */
package prirono.playback;

import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.MMapIterator;
import prirono.collections.util.MapCollection;
import prirono.Log;
import prirono.util.xml.XmlNode;

public final class PullSessionOpener
    extends prirono.syncexec2.CancellableOperation
    implements prirono.client.NodeSink, ProtocolConstants
{
    /* parent session */
    private PullSession session;

    /** played version of variant or playlist .*/
    private final String variant;

    /** the unexpanded octolink */
    private final String octoLink;

    /** Options which will be sent to the edge server */
    private final XmlNode extraLinkOptions;

    /** user options */
    private final HashMap options = new HashMap();

    /** the authorization id we get from the edge */
    private String authId = null;

    /* log */
    private final String logTag;

    public boolean isAuthorized()
    {
        // Requires both shutdown and a received auth id, so this is false while the open is still
        // pending and also when isopen carried no authid.
        if (isShutdown() && authId != null) return true;
        else return false;
    }

    public String getAuthId()
    {
        if (isShutdown()) return authId;
        else return null;
    }


    public PullSessionOpener(PullSession parent, String link, String variant, String statId)
    {
        super(parent.component);
        this.session = parent;
        this.variant = variant;
        this.octoLink = link;
        logTag = parent.logTag + "-opn";

        /*
         * We prefill with the options that always pass through, namely the stat-id from parent if it was set
         */
        extraLinkOptions = new XmlNode("extralinkoptions");
        // statid is the only attribute present before addLinkOptions, which can overwrite it by
        // setting the same key.
        if (statId != null)
        {
            extraLinkOptions.setAttribute("statid", statId);
        }
    }

    public void addOptions(HashMap options)
    {
        if (options != null)
        {
            // The options are read only in onStart, so they must be added before the operation
            // starts to reach the open command.
            this.options.putAll(options);
        }
    }

    public void addLinkOptions(MapCollection opts)
    {
        if (opts != null)
        {
            // Keys and values are cast to String, so each entry must be a string pair.
            for (final IMapIterator it = opts.entryIterator(); it.hasNext();)
            {
                final String key = (String)it.next();
                final String value = (String)it.value();
                extraLinkOptions.setAttribute(key, value);
            }
        }
    }

    @Override
    protected void onStart()
    {
        Log.log("Pull session open message is taking all xml input for the session.", 15, logTag);
        // As the sole receiver this opener becomes the session client's node sink, so all incoming
        // xml goes to this accept rather than to the session.
        addRunnable(session.createReceiver(this, true));
        final XmlNode openCmd = new XmlNode("e");
        openCmd.setAttribute("cmd", "open");
        openCmd.setAttribute("type", "pull");
        openCmd.setAttribute("protocol2", "true");
        openCmd.setAttribute("unexpandedoctolink", octoLink);
        openCmd.setAttribute("externalplayer", "false");

        if (variant != null)
        {
            openCmd.setAttribute("variant", variant);
        }

        for (MMapIterator it = options.iterator(); it.advance();)
            openCmd.setAttribute((String)it.key(), (String)it.value());

        /** Add the extra link options. */
        openCmd.addChild(extraLinkOptions);

        // sendWithOptions adds the session's link options as attributes on top of those set above.
        session.sendWithOptions(openCmd);
    }

    public void accept(final XmlNode e)
    {
        // Xml that arrives after finishing is dropped, which keeps a later isopen from overwriting
        // authId.
        if (isShutdown())
        {
            Log.log("Got xml, but we are shut down.", 15, logTag);
            return;
        }
        final String cmd = e.resolveEntityOrDefault("cmd", "");
        if (cmd.equals("isopen"))
        {
            Log.log("Pull session got isopen cmd.", 15, logTag);
            // A missing authid leaves authId null, and isAuthorized then stays false even after
            // shutdown.
            authId = e.resolveEntityOrDefault("authid", null);
            final String protocolString = e.resolveEntityOrDefault("protocol2", "false");
            if (protocolString.equalsIgnoreCase("true"))
            {
                finish(prirono.syncexec2.Reasons.reasonFor(40001));
            }
            else
            {
                finish(ProblemFactory.protocolMismatch("isopen had no protocol2=true attribute"));
            }
        }
        else if (session.handleStatusUpdate(e))
        {
        }
        else
        {
            Log.log(session + "got cmd " + cmd + " while waiting for isopen", 15, logTag);
        }
    }
}
