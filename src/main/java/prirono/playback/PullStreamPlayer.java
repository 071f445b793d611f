/*
 * Pull-side stream core that builds a PullSession when a connection opens and keeps one current
 * PlaySession. It forwards session events to whichever optional listeners are registered.
 * startPlaySession replaces the current play session, hooks status tasks for its start and close,
 * queues it on any existing pull session and calls initialize. openSession then creates the pull
 * session from the gathered stream and auth parameters and queues the play session. It restarts
 * the play session from a copy when the previous one ended for any reason other than a user stop.
 */
package prirono.playback;

import prirono.Log;
import prirono.LogSink;
import prirono.client.Problem;
import prirono.client.ProblemFactory;
import prirono.client.XmlSession;
import prirono.collections.util.HashMap;
import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.syncexec2.Signal;
import prirono.util.xml.XmlNodeBase;

public final class PullStreamPlayer extends StreamCore implements PlayerEventListener {
    /**
     * Created in openSession and null until then. While it is null, setAuthorization only logs.
     */
    private PullSession pullSession;

    public final String streamName;
    private final StreamPlayer player;

    /**
     * The current play session. PlayCloseTask compares against it to decide whether a close is
     * reported.
     */
    private PlaySession playSession;

    public StreamPlayerListener playerListener;
    public TimeInfoListener timeInfoListener;
    public UMetaDataListener uMetaDataListener;
    public MultiStreamInfoListener multiStreamInfoListener;
    public StreamInfoListener streamInfoListener;
    public StreamConfigurationListener streamConfigurationListener;

    /**
     * Last duration passed to the listener; -1 until one arrives.
     */
    private long onDemandDuration = -1;
    /**
     * Copied into the pull session when it is created, so a later change does not reach the
     * existing session.
     */
    public boolean autoPlay = false;

    public StreamingAuthenticator authenticator;

    /**
     * Filled by the put methods. The stream and auth maps go to the PullSession constructor, and
     * the play params are copied into each play session made by startPlaySession.
     */
    private final HashMap playParams = new HashMap();
    private final HashMap authParams = new HashMap();
    private final HashMap streamParams = new HashMap();

    /**
     * One adapter instance, reused as the authSink of each pull session when an authenticator is
     * set.
     */
    private final LogSink authenticatorAdapter = new AuthenticatorAdapter(this);

    protected PullStreamPlayer(SessionOwner p,String streamName,StreamPlayer player) {
        super("pull",p,player);
        this.streamName = streamName;
        this.player = player;
    }

    protected void putPlayParam(String name,String value) {
        playParams.put(name,value);
    }

    protected void putStreamParam(String name,String value) {
        streamParams.put(name,value);
    }

    protected void putAuthParam(String name,String value) {
        authParams.put(name,value);
    }

    protected void setAuthorization(String authInfo,String authHash) {
        // Ignored after shutdown. A null hash reports errno 2413 instead, and a null authInfo is
        // sent as the empty string.
        if (isShutdown())
            return;

        if (authHash==null) {
            Log.log("Could not set authorization, since the provided authHash was null!. ", 5, "stmpl");
            reportProblem(ProblemFactory.withErrno(2413,"authHash argument to StreamPlayer.setAuthorization(authInfo,authHash) was null."));
            return;
        }

        if (pullSession!=null) {
            if (authInfo==null)
                pullSession.setAuthorization("",authHash);
            else
                pullSession.setAuthorization(authInfo,authHash);
        }
        else {
            Log.log("Could not set authorization, since we had no pull session!. ", 5, "stmpl");
        }

    }

    @Override
    protected AbstractSession getSession() {
        return pullSession;
    }

    @Override
    protected void openSession(XmlSession xmlSession) {
        MediaPlayer[] players = playerBase.getMediaPlayers();
        // A null media player array reports errno 2412, and no pull session is made.
        if (players==null) {
            reportProblem(ProblemFactory.withErrno(2412,"At least one media-player must be added before initializing a StreamPlayer"));
            return;
        }

        pullSession = new PullSession(component, xmlSession, this, streamName, playerBase.getConfig(), players,options,streamParams,authParams);
        pullSession.autoPlay = autoPlay;
        // Time info and user metadata are requested only when the matching listener is already set
        // at this point.
        pullSession.wantsTimeInfo = timeInfoListener!=null;
        if (authenticator!=null)
            pullSession.authSink = authenticatorAdapter;
        pullSession.wantsUMetaData = uMetaDataListener!=null;

        // When run, the resume task sets the player back to ready.
        pullSession.resumeTask = new SeekResumeTask(this);

        attachChild(pullSession);

        // A play session that has already started belongs to an earlier pull session. If it is
        // still running, the method returns before pullSession.start(), so the new pull session is
        // attached but not started.
        if (playSession!=null && playSession.isStarted()) {
            Log.log("When making new pull session we have old play session that have already been started. ", 15, "stmpl");
            if (!playSession.isShutdown()) {
                Log.log("The old play session is still running.", 5, "stmpl");
                return;
            }
            // The problem may be null, and a null problem also leads to a restart.
            Problem p = Problem.fromComponentDefault(playSession);
            Log.log("The old play session is shut down with problem: "+p, 15, "stmpl");
            // Unlike startPlaySession, the copy constructor attaches no PlayCloseTask.
            if (p==null || !p.hasItem("userstop")) {
                // Anything but a user stop restarts the play session.
                playSession = new PlaySession(playSession);
            }
        }
        // Covers a fresh session from startPlaySession as well as a copy. Either one is queued
        // before the pull session starts.
        if (playSession!=null) {
            Log.log("We have a play session that should be played.", 15, "stmpl");
            pullSession.addPlaySession(playSession);
        }

        pullSession.start();
    }

    /**
     * Replaces any earlier play session without stopping it; that session's close then only logs,
     * since it no longer matches. The new session is queued now if a pull session exists;
     * otherwise openSession queues it later.
     */
    protected void startPlaySession(byte seekType,long seekValue) {
        playSession = new PlaySession(seekType, seekValue, component);
        playSession.putAllParams(playParams);
        playSession.onStart = new SeekStartTask(this);
        // The close task is bound to this exact session, not to whatever the field holds later.
        PlaySession ps = playSession;
        playSession.runOnClose(new PlayCloseTask(this,ps));
        if (pullSession!=null)
            pullSession.addPlaySession(playSession);
        initialize();
    }

    /**
     * Only a started, running session receives a stop carrying a user-stop problem, which
     * openSession treats as a reason not to restart. Otherwise the field is cleared, so the next
     * open queues nothing.
     */
    protected void playAbort() {
        Log.log("playAbort called", 15, "stmpl");
        if (isShutdown())
            return;

        if (playSession!=null && playSession.isRunning() && playSession.isStarted()) {
            playSession.stopPlay(Signal.fromProblem(ProblemFactory.userStop()));
        } else
            playSession = null;
    }

    protected void requestTimeInfo(TimeInfoListener tiListener) {
        // Always asks for logs with the time info.
        if (playSession!=null)
            playSession.requestTimeInfo(true,tiListener);
        else
            Log.log("Could not request time info since we have no play session.", 15, "stmpl");
    }

    /**
     * Session events
     */

    public void gotUMetaData(String key, byte[] data) {
        // This and the event callbacks below do nothing, or only log, when no matching listener is
        // registered.
        if (uMetaDataListener!=null)
            uMetaDataListener.gotUMetaData(key,data);
    }


    public void gotMultiStreamInfo(String baseStreams[], int availableRates[]) {
        if (multiStreamInfoListener==null) {
            Log.log("We got some multi stream stream info ("+baseStreams.length+" basestreams), but no multiStreamInfoListener was registered on the StreamPlayer.", 15, "stmpl");
        }else {
            Log.log("Calling multiStreamInfo listener with new info ("+baseStreams.length+" basestreams).", 15, "stmpl");
            multiStreamInfoListener.gotMultiStreamInfo(baseStreams,availableRates);
        }
    }

    public void gotBaseStreamInfo(String baseStream, int rate) {
        if (multiStreamInfoListener==null) {
            Log.log("We got some new current stream info, but no multiStreamInfoListener was registered on the StreamPlayer.", 15, "stmpl");
        }else {
            multiStreamInfoListener.gotBaseStreamInfo(baseStream,rate);
        }
    }

    public void gotStreamInfo(String source,String sourceIp) {
        if (streamInfoListener==null) {
            Log.log("We got some new current stream source info, but no streamInfoListener was registered on the StreamPlayer.", 15, "stmpl");
        }else {
            streamInfoListener.gotStreamInfo(source,sourceIp);
        }
    }

    public void gotStreamConfiguration(String configuration) {
        if (streamConfigurationListener==null) {
            Log.log("Should have called the streamplayer streamConfigurationListener, but no listener was registered. ", 15, "stmpl");
        }else {
            Log.log("Calling streamConfigurationListener. ", 15, "stmpl");
            streamConfigurationListener.gotStreamConfiguration(configuration);
        }
    }


    public void resolvedNativeSeek(boolean success, String reason) {
        if (playerListener==null) {
            Log.log("Should have called a streamplayer listener resolvedNativeSeek method, but no listener was registered. ", 10, "stmpl");
        }else
            playerListener.resolvedNativeSeek(success,reason);
    }

    public void resolvedOsaSeek(boolean success, long availInternalBufferMin, String reason) {
        if (playerListener==null) {
            Log.log("Should have called a streamplayer listener resolvedOsaSeek method, but no listener was registered. ", 10, "stmpl");
        }else
            playerListener.resolvedOsaSeek(success,availInternalBufferMin,reason);
    }

    public void resolvedNoSeek(boolean success, String reason) {
        if (playerListener==null) {
            Log.log("Should have called a streamplayer listener resolvedNoSeek method, but no listener was registered. ", 10, "stmpl");
        }else
            playerListener.resolvedNoSeek(success,reason);
    }


    /**
     * -1 means there is no duration and is ignored. The listener hears only changes, so 5000
     * arriving twice calls it once.
     */
    public void gotNewOnDemandStreamDuration(long cacheSize) {
        if (cacheSize==-1)
            return;

        Log.log("StreamPlayer "+streamName+" got duration : "+cacheSize, 15, "stmpl");
        if (onDemandDuration!=cacheSize) {
            onDemandDuration = cacheSize;
            if (playerListener==null) {
                    Log.log("Should update file duration, but we had no listener registered. ", 10, "stmpl");
            }else
                playerListener.gotNewOnDemandStreamDuration(onDemandDuration);
        }
    }

    public void gotUrl(String url,long offset,boolean playAfter) {
        Log.log("StreamPlayer "+streamName+" got new live url: "+url, 15, "stmpl");
        if (playerListener==null) {
                Log.log("Should have called the streamplayer listener with a new url, but no listener was registered. ", 10, "stmpl");
        } else
            playerListener.gotUrl(url, offset, playAfter);
        // The status becomes playing even when no listener is registered.
        player.setStatus(StreamPlayer.STATUS_PLAYING);
    }

    public boolean onXmlEvent(String name,XmlNodeBase node) {
        // Only playbyosa is consumed: it becomes a reported problem built from the par and stream
        // attributes, with missing ones as empty strings. Any other name returns false.
        if (name.equals("playbyosa")) {
            String par = node.resolveEntityOrDefault("par","");
            String stream = node.resolveEntityOrDefault("stream","");
            Problem p = ProblemFactory.playByOsa(new String[] {par,stream});
            Log.log(this+" constructed problem: "+p.toString(), 15, "stmpl");
            reportProblem(p);
            return true;
        }
        return false;
    }

    public void gotTimeInfo(TimeInfo ti) {
        if (timeInfoListener!=null)
            timeInfoListener.gotTimeInfo(ti);
    }

    /**
     * Package accessors used by the tasks in this package, such as PlayCloseTask and the seek
     * tasks.
     */
    static StreamPlayer playerOf(PullStreamPlayer pullPlayer) {
        return pullPlayer.player;
    }

    static PlaySession playSessionOf(PullStreamPlayer pullPlayer) {
        return pullPlayer.playSession;
    }

}
