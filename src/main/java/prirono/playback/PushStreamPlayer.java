/*
 * Push-side stream core that creates a PushSession from the stream, source and parameter maps when
 * a connection opens. It registers itself as its own problem listener. Any problem without the
 * normal id calls initializeNoBusyLoop, and the end of a session needs no handling.
 */
package prirono.playback;

import prirono.Log;
import prirono.client.XmlSession;
import prirono.collections.util.HashMap;
import prirono.osa2.listeners.ProblemListener;

public final class PushStreamPlayer extends StreamCore implements ProblemListener {
    private PushSession pushSession;

    protected final StreamPusher pusher;
    protected final String streamName;
    protected final String sourceName;
    protected final String sourceAddress;

    private final HashMap pushParams = new HashMap();
    private final HashMap sourceParams = new HashMap();

    protected PushStreamPlayer(SessionOwner p,String streamName,String sourceName,String sourceAddress,StreamPusher pusher) {
        super("push",p,pusher);
        this.pusher = pusher;
        this.streamName = streamName;
        this.sourceName = sourceName;
        this.sourceAddress = sourceAddress;
        ProblemListener pl = this;
        this.problemListener = pl;
    }


    /*
     * Implementation.
     */
    @Override
    protected void openSession(XmlSession xmlSession) {
        // Both parameter maps are passed by reference into each new push session.
        pushSession = new PushSession(component, xmlSession, streamName,pushParams,sourceAddress,sourceName,sourceParams);
        attachChild(pushSession);
        pushSession.start();
    }

    @Override
    protected AbstractSession getSession() {
        return pushSession;
    }


    @Override
    protected void onSessionEnded() {
        // Nothing to do for push sessions.
    }

    public void gotProblem(Problem p) {
        // Problems carrying the normal id are ignored, so only the other ones lead to the
        // initializeNoBusyLoop call.
        if (p.hasProblemId("normal")) return;
        Log.log("Got non-normal problem "+p+", so we call initializeNoBusyLoop(). ", 5, "stmpu");
        initializeNoBusyLoop();
    }

}
