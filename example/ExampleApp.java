import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import prirono.collections.util.HashMap;
import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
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
import prirono.playback.PrironoSystem;
import prirono.playback.Problem;
import prirono.playback.StreamPlayer;
import prirono.playback.TimeInfo;

/**
 * The library caller's part, as an app writes it: launches the native client (here the stand-in
 * in stubs/prironoclient), opens a system, plays the stream named on the command line, seeks,
 * then closes everything, printing each event and URL it gets.
 *
 * Usage: java -cp target/classes example/ExampleApp.java STREAM [CLIENT_FOLDER]
 */
public class ExampleApp implements PrironoLauncher, OctoLogMessageReceiver, NetworkStatusService,
        ProblemListener, ProgressListener, StreamPlayerListener, StreamInfoListener, TimeInfoListener {

    private final String clientFolder;
    private PrironoClientIntf client;
    private final CountDownLatch gotUrl = new CountDownLatch(1);
    private final CountDownLatch gotTime = new CountDownLatch(3);

    ExampleApp(String clientFolder) {
        this.clientFolder = clientFolder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ExampleApp STREAM [CLIENT_FOLDER]");
            System.exit(2);
        }
        ExampleApp app = new ExampleApp(args.length > 1 ? args[1] : "stubs/prironoclient");
        app.run(args[0]);
    }

    void run(String stream) throws Exception {
        System.out.println("platform " + PrironoSystem.platformIdentificationInBase64());
        if (System.getenv("EXAMPLE_LOG") != null) PrironoSystem.enableLog(true, System.getenv("EXAMPLE_LOG"));
        PrironoSystem system = AndroidPrironoCreator.create(this, this, null, "example", new HashMap());
        system.addPlayerNameAndVersion(PrironoSystem.MEDIA_PLAYER_ANDROID_NATIVE, "1.0", null);
        System.out.println("version " + system.version());
        system.setStartupListener(this);
        system.setProblemListener(this);
        system.open();

        StreamPlayer player = system.createStreamPlayer(stream);
        player.setListener(this);
        player.setStreamInfoListener(this);
        player.setProblemListener(this);
        player.initialize(true);
        player.requestPlay();
        if (!gotUrl.await(20, TimeUnit.SECONDS))
            System.out.println("no url");
        player.requestTimeInfo(this);
        player.requestPlayLiveWithLatency(5000);
        player.requestTimeInfo(this);
        player.requestPlayOndemandPermilPosition(500);
        player.requestTimeInfo(this);
        gotTime.await(10, TimeUnit.SECONDS);

        final CountDownLatch closed = new CountDownLatch(2);
        player.close(new Done("player closed", closed));
        system.close(new Done("system closed", closed));
        closed.await(10, TimeUnit.SECONDS);
        if (client != null)
            client.signalAndStopMT("example done");
        System.out.println("done");
        System.exit(0);
    }

    // The launcher: start the client, and connect once it reports its OSA port.
    public void launch(Connector connector) {
        System.out.println("launch");
        client = PrironoClientCreator.get(clientFolder, new Connect(this, connector), this, this);
    }

    static final class Connect implements Runnable {
        private final ExampleApp app;
        private final Connector connector;

        Connect(ExampleApp app, Connector connector) {
            this.app = app;
            this.connector = connector;
        }

        public void run() {
            System.out.println("client osa port " + app.client.getOsaPort());
            connector.connect("127.0.0.1", app.client.getOsaPort());
        }
    }

    static final class Done implements Runnable {
        private final String what;
        private final CountDownLatch latch;

        Done(String what, CountDownLatch latch) {
            this.what = what;
            this.latch = latch;
        }

        public void run() {
            System.out.println(what);
            latch.countDown();
        }
    }

    public void log(String tag, String message) {
        System.out.println("log " + tag + ": " + message);
    }

    public NetworkStatus getNetworkStatus() {
        return new NetworkStatus("CONNECTED", "CONNECTED", "WIFI", "");
    }

    public void addListener(NetworkEventListener listener) {
    }

    public void removeListener(NetworkEventListener listener) {
    }

    public void gotProblem(Problem problem) {
        System.out.println("problem " + problem + ": " + problem.getMessage());
    }

    public void gotProgress(int permille) {
        System.out.println("progress " + permille);
    }

    public void resolvedNativeSeek(boolean live, String playerId) {
        System.out.println("native seek, live " + live + ", player " + playerId);
    }

    public void resolvedOsaSeek(boolean live, long availInternalBufferMin, String playerId) {
        System.out.println("osa seek, live " + live + ", player " + playerId);
    }

    public void resolvedNoSeek(boolean live, String playerId) {
        System.out.println("no seek, live " + live + ", player " + playerId);
    }

    public void gotNewOnDemandStreamDuration(long duration) {
        System.out.println("duration " + duration);
    }

    public void gotUrl(String url, long offset, boolean playAfter) {
        System.out.println("url " + url + " offset " + offset + " playafterbuffer " + playAfter);
        gotUrl.countDown();
    }

    public void gotStreamInfo(String source, String sourceIp) {
        System.out.println("stream info " + source + " " + sourceIp);
    }

    public void gotTimeInfo(TimeInfo info) {
        System.out.println("time info " + info);
        gotTime.countDown();
    }
}
