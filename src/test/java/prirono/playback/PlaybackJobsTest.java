package prirono.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import prirono.collections.util.HashMap;
import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.osa2.listeners.StatusChangedListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.p.android.osa.AndroidPrironoCreator;
import prirono.platform2.android.OctoLogMessageReceiver;
import prirono.platform2.android.dalvik.NetworkEventListener;
import prirono.platform2.android.dalvik.NetworkStatus;
import prirono.platform2.android.dalvik.NetworkStatusService;
import prirono.platform2.android.dalvik.PrironoClientCreator;
import prirono.platform2.android.dalvik.PrironoClientIntf;

/**
 * The jobs of the public API, run as an app runs them: a system launches the stand-in client in
 * stubs/prironoclient, connects to it, and plays, seeks and pushes streams.
 */
public class PlaybackJobsTest {

    static final File LOG_DIR = new File("target/joblog");
    static Events events;
    static PrironoSystem system;
    static PrironoSystem others;

    /** Every callback the SDK makes, as text, in arrival order. */
    static class Events extends LinkedBlockingQueue implements PrironoLauncher, OctoLogMessageReceiver,
            NetworkStatusService, ProblemListener, ProgressListener, StreamPlayerListener, StreamInfoListener,
            TimeInfoListener, StatusChangedListener {
        final String folder;
        PrironoClientIntf client;
        Connector connector;

        Events(String folder) {
            this.folder = folder;
        }

        String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                String e = (String) poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (e != null && e.startsWith(prefix))
                    return e;
            }
            throw new AssertionError("no event " + prefix);
        }

        public void launch(Connector connector) {
            this.connector = connector;
            client = PrironoClientCreator.get(folder, new Connect(this), this, this);
        }

        public void log(String tag, String message) {
            add("log " + message);
        }

        public NetworkStatus getNetworkStatus() {
            return new NetworkStatus("CONNECTED", "CONNECTED", "WIFI", "");
        }

        public void addListener(NetworkEventListener listener) {
        }

        public void removeListener(NetworkEventListener listener) {
        }

        public void gotProblem(Problem problem) {
            add("problem " + problem.getErrorCode() + " " + problem.getMessage());
        }

        public void gotProgress(int permille) {
            add("progress " + permille);
        }

        public void resolvedNativeSeek(boolean live, String playerId) {
        }

        public void resolvedOsaSeek(boolean live, long availInternalBufferMin, String playerId) {
        }

        public void resolvedNoSeek(boolean live, String playerId) {
        }

        public void gotNewOnDemandStreamDuration(long duration) {
            add("duration " + duration);
        }

        public void gotUrl(String url, long offset, boolean playAfter) {
            add("url " + offset + " " + url);
        }

        public void gotStreamInfo(String source, String sourceIp) {
            add("info " + source);
        }

        public void gotTimeInfo(TimeInfo info) {
            add("time " + (info.isLive ? "live " : "ond ") + (info.wallClock - info.current));
        }

        public void statusChanged(byte oldStatus, byte newStatus) {
            add("status " + newStatus);
        }
    }

    static final class Connect implements Runnable {
        final Events events;

        Connect(Events events) {
            this.events = events;
        }

        public void run() {
            events.connector.connect("127.0.0.1", events.client.getOsaPort());
        }
    }

    @BeforeClass
    public static void openSystem() throws Exception {
        PrironoSystem.enableLog(false, LOG_DIR.getPath());
        events = new Events("stubs/prironoclient");
        system = AndroidPrironoCreator.create(events, events, null, "test", new HashMap());
        system.addPlayerNameAndVersion(PrironoSystem.MEDIA_PLAYER_ANDROID_NATIVE, "1.0", null);
        system.setStartupListener(events);
        system.setProblemListener(events);
        system.open();
        assertEquals("progress 0", events.await("progress"));
        assertEquals("progress 1000", events.await("progress"));
    }

    @AfterClass
    public static void closeSystem() {
        if (others != null)
            others.close(null);
        system.close(null);
        if (events.client != null)
            events.client.signalAndStopMT("test done");
    }

    StreamPlayer play(String link) throws Exception {
        StreamPlayer player = system.createStreamPlayer(link);
        player.setListener(events);
        player.setStreamInfoListener(events);
        player.initialize(true);
        player.requestPlay();
        return player;
    }

    @Test
    public void pullPlayGivesUrlStreamInfoAndTimeInfo() throws Exception {
        StreamPlayer player = play("prirono://news");
        String url = events.await("url");
        assertTrue(url, url.contains("/news/"));
        assertEquals("info unicast", events.await("info unicast"));
        player.requestTimeInfo(events);
        assertTrue(events.await("time").startsWith("time live "));
        player.close(null);
    }

    @Test
    public void liveAndOnDemandSeeks() throws Exception {
        StreamPlayer live = play("prirono://sport?dvr=600000");
        events.await("url");
        live.requestPlayLiveWithLatency(20000);
        events.await("url");
        live.requestTimeInfo(events);
        long latency = Long.parseLong(events.await("time live").substring("time live ".length()));
        assertTrue("latency " + latency, latency >= 20000 && latency < 22000);
        live.requestPlayLiveTimePosition(System.currentTimeMillis() - 60000);
        events.await("url");
        live.requestTimeInfo(events);
        latency = Long.parseLong(events.await("time live").substring("time live ".length()));
        assertTrue("latency " + latency, latency >= 60000 && latency < 62000);
        live.close(null);

        StreamPlayer ond = play("prirono://film?type=ond&duration=120000");
        events.await("url");
        ond.requestPlayOndemandPermilPosition(500);
        assertTrue(events.await("url").startsWith("url 60000 "));
        ond.requestPlayOndemandMediaTimePosition(30000);
        assertTrue(events.await("url").startsWith("url 30000 "));
        ond.requestPlayOndemandTimePosition(45000);
        assertTrue(events.await("url").startsWith("url 45000 "));
        ond.close(null);
    }

    @Test
    public void pushOpensASession() throws Exception {
        StreamPusher pusher = system.createStreamPusher("prirono://camera", "machine-1", "127.0.0.1");
        pusher.setProgressListener(events);
        assertEquals("progress 1000", events.await("progress"));
        pusher.close(null);
    }

    @Test
    public void problemsAreTranslatedIntoTheChosenLanguage() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        final int port = closed.getLocalPort();
        closed.close();
        final Events local = new Events(null) {
            public void launch(Connector connector) {
                connector.connect("127.0.0.1", port);
            }
        };
        PrironoSystem other = AndroidPrironoCreator.create(local, local, null, "test", new HashMap());
        other.setProblemMessageLanguage("de");
        other.setProblemListener(local);
        other.open();
        String problem = local.await("problem");
        assertTrue(problem, problem.contains("Streaming-Client") && problem.contains("2400"));
        // Not closed here: closing a system also shuts the process-wide log down, which the log
        // test still needs; closeSystem closes it with the main system.
        others = other;
    }

    @Test
    public void logsReachTheLogFile() throws Exception {
        String marker = "job test marker " + System.nanoTime();
        prirono.Log.log(marker, 10, "test");
        // The log worker writes the file on its own thread.
        String text = "";
        for (int i = 0; i < 100 && !text.contains(marker); i++) {
            Thread.sleep(100);
            File[] files = LOG_DIR.listFiles();
            if (files != null && files.length == 1)
                text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(text.contains(marker));
    }

    @Test
    public void platformIdentificationAndVersion() {
        assertEquals("131001A@head", system.version());
        String platform = new String(Base64.getDecoder().decode(PrironoSystem.platformIdentificationInBase64()),
                StandardCharsets.ISO_8859_1);
        assertTrue(platform, platform.contains("java") && platform.contains("android-sdk"));
    }
}
