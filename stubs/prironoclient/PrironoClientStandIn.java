/*
 * A stand-in for the native PrironoClient streaming engine, for machines that lack it. It plays no
 * media: it only speaks the SDK's local XML protocol, so the SDK's launch, Dalvik and playback
 * code can run against it. Started as "./PrironoClient -dalvikport:N" (see the script next to it),
 * it uses only the JDK and runs with the JDK's single-file source launcher.
 *
 * Dalvik port N (SDK's DalvikClient): connects to 127.0.0.1:N, opens session "m1" of type "dalvik"
 * with the OSA port it listens on and sendnwevents="true", logs each "nwstatus", and exits when that
 * session is closed or the connection ends.
 * OSA port (127.0.0.1, ephemeral): zero-terminated XML nodes, sessions keyed by their "id":
 *   open pull|push -> isopen with a new authid (pull: protocol2="true" echoed; push: then a
 *   statusupdate of 1000 per mille, as the push runs)
 *   open of another type -> close with the SDK's "unknowntype" problem
 *   listen -> listeninfo;  play -> url, statusstream, timeinfo (then every second if sendtime)
 *   liveseek/ondseek -> timeinfo;  probetime -> timeinfo with its tid;  stop2 -> isstopped2
 *   close -> close
 * The pretend stream comes from the link: "prirono://name?type=ond&duration=MS&dvr=MS"; it is live
 * unless type=ond; an on-demand one lasts duration ms (default one hour); dvr gives a live one a
 * DVR window. Positions are computed from a clock started at play and the seek values.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PrironoClientStandIn {
  static final String DALVIK_ID = "m1";

  public static void main(String[] args) throws Exception {
    int port = -1;
    for (String a : args)
      if (a.startsWith("-dalvikport:")) port = Integer.parseInt(a.substring("-dalvikport:".length()));
    if (port <= 0) {
      System.err.println("usage: PrironoClient -dalvikport:N");
      System.exit(2);
    }
    Thread logger = new Thread(new Log(), "log");
    logger.setDaemon(true);
    logger.start();
    ServerSocket osa = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    startDaemon(new OsaAcceptor(osa), "osa-accept");
    Conn dalvik;
    try {
      dalvik = new Conn(new Socket("127.0.0.1", port));
    } catch (IOException e) {
      Log.log("cannot connect to dalvik port " + port + ": " + e);
      Log.flush();
      System.exit(1);
      return;
    }
    dalvik.send(new Node("e").set("id", DALVIK_ID).set("cmd", "open").set("type", "dalvik")
        .set("osaport", "" + osa.getLocalPort()).set("sendnwevents", "true"));
    Log.log("dalvik session open sent, OSA port " + osa.getLocalPort());
    try {
      Node n;
      while ((n = dalvik.read()) != null) {
        String cmd = n.get("cmd", "");
        if (!DALVIK_ID.equals(n.get("id"))) Log.log("dalvik: node for unknown session: " + Xml.format(n));
        else if (cmd.equals("nwstatus"))
          Log.log("nwstatus state=" + n.get("state") + " detailedstate=" + n.get("detailedstate")
              + " type=" + n.get("type") + " subtype=" + n.get("subtype"));
        else if (cmd.equals("close")) {
          Log.log("dalvik session closed by the SDK: " + Xml.format(n));
          dalvik.send(new Node("e").set("id", DALVIK_ID).set("cmd", "close"));
          break;
        } else Log.log("dalvik: ignored " + Xml.format(n));
      }
    } catch (IOException e) {
      Log.log("dalvik connection: " + e);
    }
    Log.log("dalvik connection closed; exiting");
    Log.flush();
    System.exit(0);
  }

  static void startDaemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  /** Accepts the SDK's connections on the OSA port. */
  static final class OsaAcceptor implements Runnable {
    final ServerSocket server;
    OsaAcceptor(ServerSocket server) { this.server = server; }
    public void run() {
      try {
        while (true) startDaemon(new OsaConn(server.accept(), server.getLocalPort()), "osa-conn");
      } catch (IOException e) {
        Log.log("OSA accept: " + e);
      }
    }
  }

  /** One pretend play: a pid, live or on-demand, and its position clock. */
  static final class Play {
    final String pid;
    boolean live, sendTime;
    long latency, offset, clockStart;
    Play(String pid) { this.pid = pid; }
  }

  /** One pull or push session of an OSA connection. */
  static final class Sess {
    final String id, type, name, baseStream, authId, bitrate;
    final boolean ond;
    final long duration, dvr;
    final Map<String, Play> plays = new LinkedHashMap<String, Play>();

    Sess(String id, String type, Node open) {
      this.id = id;
      this.type = type;
      String link = open.get("unexpandedoctolink", "");
      if (link.toLowerCase().startsWith("prirono://")) link = link.substring("prirono://".length());
      int q = link.indexOf('?');
      Map<String, String> opts = new HashMap<String, String>();
      if (q >= 0) {
        for (String kv : link.substring(q + 1).split("&")) {
          int eq = kv.indexOf('=');
          if (eq > 0) opts.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        link = link.substring(0, q);
      }
      name = link;
      String variant = open.get("variant");
      baseStream = variant != null ? variant : link.substring(link.lastIndexOf('/') + 1);
      ond = "ond".equals(opts.get("type"));
      duration = num(opts.get("duration"), 3600000L);
      dvr = num(opts.get("dvr"), 0L);
      bitrate = open.get("listenbitrate");
      authId = UUID.randomUUID().toString().replace("-", "");
    }
  }

  /** The XML exchange on one OSA connection. */
  static final class OsaConn implements Runnable {
    final Conn conn;
    final int osaPort;
    final Map<String, Sess> sessions = new HashMap<String, Sess>();
    final Timer timer = new Timer("sendtime", true);

    OsaConn(Socket s, int osaPort) throws IOException {
      conn = new Conn(s);
      this.osaPort = osaPort;
    }

    public void run() {
      try {
        // A media player fetching a url we handed out reaches this port too; we serve no media.
        if (conn.peek() != '<') {
          conn.out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          Log.log("non-XML request on the OSA port refused (the stand-in serves no media)");
          return;
        }
        timer.schedule(new TimeTick(this), 1000, 1000);
        Node n;
        while ((n = conn.read()) != null) handle(n);
      } catch (IOException e) {
        Log.log("OSA connection: " + e);
      } finally {
        timer.cancel();
        conn.close();
        Log.log("OSA connection closed");
      }
    }

    synchronized void handle(Node n) throws IOException {
      String id = n.get("id"), cmd = n.get("cmd", "");
      if (id == null) { Log.log("node without id ignored: " + Xml.format(n)); return; }
      Sess s = sessions.get(id);
      try {
        if (s == null) {
          if (cmd.equals("open")) open(id, n);
          else Log.log("node for unknown session " + id + " ignored: " + cmd);
        } else if (cmd.equals("open")) {
          sessions.remove(id);
          conn.send(new Node("e").set("id", id).set("cmd", "close").add(problem(302, "protoerr", null,
              "second open for session " + id).set("msgs", "StreamNotAvailable")));
        } else if (cmd.equals("close")) {
          sessions.remove(id);
          Log.log("session " + id + " closed: " + Xml.format(n));
          conn.send(new Node("e").set("id", id).set("cmd", "close"));
        } else if (s.type.equals("pull")) pullCommand(s, cmd, n);
        else Log.log(s.type + " session " + id + ": ignored " + cmd);
      } catch (NumberFormatException e) {
        Log.log("bad number in " + Xml.format(n) + ": " + e.getMessage());
      }
    }

    void open(String id, Node n) throws IOException {
      String type = n.get("type");
      if (!"pull".equals(type) && !"push".equals(type)) {
        Log.log("open of unknown session type " + type);
        conn.send(new Node("e").set("id", id).set("cmd", "close")
            .add(problem(601, "unknowntype", type, null)));
        return;
      }
      Sess s = new Sess(id, type, n);
      sessions.put(id, s);
      Log.log(type + " session " + id + " open: " + s.name + (type.equals("push") ? " to " + n.get("url") : ""));
      Node r = reply(s, "isopen").set("authid", s.authId);
      if ("true".equals(n.get("protocol2"))) r.set("protocol2", "true");
      conn.send(r);
      // A push runs as soon as it is open: it reports itself complete (1000 per mille).
      if (type.equals("push")) conn.send(reply(s, "statusupdate").set("permille", "1000"));
    }

    void pullCommand(Sess s, String cmd, Node n) throws IOException {
      long now = System.currentTimeMillis();
      String pid = n.get("pid");
      Play p = pid == null ? null : s.plays.get(pid);
      if (cmd.equals("listen")) {
        Node r = reply(s, "listeninfo").set("type", s.ond ? "ond" : "live");
        if (s.ond) r.set("duration", "" + s.duration);
        else if (s.dvr > 0) r.set("minlatency", "0").set("maxlatency", "" + s.dvr);
        conn.send(r);
      } else if (cmd.equals("play") && pid != null) {
        p = new Play(pid);
        p.sendTime = "true".equals(n.get("sendtime"));
        Node seek = n.child("liveseek") != null ? n.child("liveseek") : n.child("ondseek");
        seek(s, p, seek == null ? null : seek.name, seek, now);
        s.plays.put(pid, p);
        Log.log("play " + pid + " of " + s.name + (p.live ? " live, latency " + p.latency : " at " + p.offset));
        Node u = reply(s, "url").set("pid", pid).set("playerurl", playerUrl(s, p))
            .set("playafterbuffer", "true").set("islive", "" + p.live)
            .set("seekoffset", "" + (p.live ? p.latency : p.offset));
        if (!p.live) u.set("duration", "" + s.duration);
        conn.send(u);
        Node st = reply(s, "statusstream").set("pid", pid).set("stream", s.baseStream).set("source", "unicast");
        if (s.bitrate != null) st.set("rateset", s.bitrate);
        conn.send(st);
        conn.send(timeInfo(s, p, null, now));
      } else if ((cmd.equals("liveseek") || cmd.equals("ondseek")) && p != null) {
        seek(s, p, cmd, n, now);
        conn.send(timeInfo(s, p, null, now));
      } else if (cmd.equals("probetime") && p != null) {
        conn.send(timeInfo(s, p, n.get("tid"), now));
      } else if (cmd.equals("stop2") && pid != null) {
        s.plays.remove(pid);
        Log.log("stop2 " + pid);
        conn.send(reply(s, "isstopped2").set("pid", pid));
      } else Log.log("pull session " + s.id + ": ignored " + cmd + (pid != null ? " pid " + pid : ""));
    }

    /** Sets a play's position from a liveseek/ondseek node (or the stream start when there is none). */
    void seek(Sess s, Play p, String kind, Node seek, long now) {
      p.clockStart = now;
      p.live = kind == null ? !s.ond : kind.equals("liveseek");
      p.latency = 0;
      p.offset = 0;
      if ("liveseek".equals(kind)) {
        if (seek.get("extralatency") != null) p.latency = Math.max(0, Long.parseLong(seek.get("extralatency")));
        else if (seek.get("starttime") != null) p.latency = Math.max(0, now - Long.parseLong(seek.get("starttime")));
      } else if ("ondseek".equals(kind)) {
        long v = Long.parseLong(seek.get("value", "0"));
        // scale pm: per mille of the duration (as the SDK computes it); mt and ot: milliseconds
        p.offset = "pm".equals(seek.get("scale")) ? (s.duration / 1000) * v : v;
        p.offset = Math.max(0, Math.min(s.duration, p.offset));
      }
    }

    Node timeInfo(Sess s, Play p, String tid, long now) {
      Node t = reply(s, "timeinfo").set("pid", p.pid).set("wallclock", "" + now).set("tid", tid);
      if (p.live) {
        t.set("current", "" + (now - p.latency)).set("lastframe", "" + now);
        if (s.dvr > 0) t.set("maxlive", "" + s.dvr);
      } else {
        long pos = Math.min(s.duration, p.offset + (now - p.clockStart));
        t.add(new Node("VOD").set("currenttime", "" + pos).set("starttime", "0")
            .set("endtime", "" + s.duration).set("pm", "" + (s.duration > 0 ? pos * 1000 / s.duration : 0)));
      }
      return t;
    }

    String playerUrl(Sess s, Play p) {
      StringBuilder b = new StringBuilder("http://127.0.0.1:" + osaPort + "/stream");
      for (String seg : s.name.split("/"))
        if (seg.length() > 0) b.append('/').append(enc(seg));
      return b.append("/play").append(enc(p.pid)).append(".m3u8?auth=").append(s.authId).toString();
    }

    synchronized void tick() {
      long now = System.currentTimeMillis();
      try {
        for (Sess s : sessions.values())
          for (Play p : s.plays.values())
            if (p.sendTime) conn.send(timeInfo(s, p, null, now));
      } catch (IOException e) {
        conn.close();
      }
    }
  }

  static final class TimeTick extends TimerTask {
    final OsaConn owner;
    TimeTick(OsaConn owner) { this.owner = owner; }
    public void run() { owner.tick(); }
  }

  static long num(String v, long def) {
    try {
      return v == null ? def : Long.parseLong(v);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  static Node reply(Sess s, String cmd) {
    return new Node("e").set("id", s.id).set("cmd", cmd);
  }

  /** A problem node as the SDK's client.Problem writes and parses it. */
  static Node problem(int errno, String item, String arg, String debug) {
    Node pitem = new Node("pitem").set("problemid", item);
    if (arg != null) pitem.add(new Node("parg").set("arg", arg));
    return new Node("problem").set("errno", "" + errno).set("http", "503").set("debug", debug).add(pitem);
  }

  static String enc(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A socket carrying zero-terminated UTF-8 XML nodes. */
  static final class Conn {
    final Socket socket;
    final InputStream in;
    final OutputStream out;

    Conn(Socket s) throws IOException {
      socket = s;
      in = new BufferedInputStream(s.getInputStream());
      out = s.getOutputStream();
    }

    int peek() throws IOException {
      in.mark(1);
      int b = in.read();
      in.reset();
      return b;
    }

    /** The next node, or null at end of stream. */
    Node read() throws IOException {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) > 0) buf.write(b);
      if (b < 0) return null;
      return Xml.parse(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }

    void send(Node n) throws IOException {
      byte[] data = Xml.format(n).getBytes(StandardCharsets.UTF_8);
      synchronized (this) {
        out.write(data);
        out.write(0);
        out.flush();
      }
    }

    void close() {
      try { socket.close(); } catch (IOException e) { /* already closed */ }
    }
  }

  /** An element with attributes and child elements (the protocol carries no text). */
  static final class Node {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Node> kids = new ArrayList<Node>();
    Node(String name) { this.name = name; }
    Node set(String k, String v) { if (v != null) attrs.put(k, v); return this; }
    Node add(Node c) { kids.add(c); return this; }
    String get(String k) { return attrs.get(k); }
    String get(String k, String def) { String v = attrs.get(k); return v == null ? def : v; }
    Node child(String n) {
      for (Node c : kids) if (c.name.equals(n)) return c;
      return null;
    }
  }

  /** Parses and formats nodes the way the SDK's XmlParser reads and XmlFormatter writes them. */
  static final class Xml {
    final String s;
    int p;
    Xml(String s) { this.s = s; }

    static Node parse(String text) throws IOException {
      Xml x = new Xml(text);
      x.skipMisc();
      Node n = x.element();
      x.skipMisc();
      if (x.p < text.length()) throw new IOException("trailing data after XML node: " + text);
      return n;
    }

    void skipMisc() throws IOException {
      while (true) {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        if (s.startsWith("<?", p)) skipPast("?>");
        else if (s.startsWith("<!--", p)) skipPast("-->");
        else if (s.startsWith("<!", p)) skipPast(">");
        else return;
      }
    }

    void skipPast(String end) throws IOException {
      int i = s.indexOf(end, p);
      if (i < 0) throw new IOException("unterminated XML: " + s);
      p = i + end.length();
    }

    void expect(char c) throws IOException {
      if (p >= s.length() || s.charAt(p) != c) throw new IOException("expected '" + c + "' at " + p + " in " + s);
      p++;
    }

    String name() throws IOException {
      int start = p;
      while (p < s.length() && " \t\r\n=/>".indexOf(s.charAt(p)) < 0) p++;
      if (p == start) throw new IOException("name expected at " + p + " in " + s);
      return s.substring(start, p);
    }

    Node element() throws IOException {
      expect('<');
      Node n = new Node(name());
      while (true) {
        skipMisc();
        if (p >= s.length()) throw new IOException("unterminated tag in " + s);
        if (s.startsWith("/>", p)) { p += 2; return n; }
        if (s.charAt(p) == '>') { p++; break; }
        String k = name();
        skipMisc();
        expect('=');
        skipMisc();
        char q = p < s.length() ? s.charAt(p) : ' ';
        if (q != '"' && q != '\'') throw new IOException("quote expected at " + p + " in " + s);
        int end = s.indexOf(q, ++p);
        if (end < 0) throw new IOException("unterminated attribute in " + s);
        n.set(k, unescape(s.substring(p, end)));
        p = end + 1;
      }
      while (true) {
        if (p >= s.length()) throw new IOException("unterminated element " + n.name + " in " + s);
        if (s.startsWith("</", p)) {
          p += 2;
          if (!name().equals(n.name)) throw new IOException("mismatched end tag in " + s);
          skipMisc();
          expect('>');
          return n;
        }
        if (s.startsWith("<![CDATA[", p)) skipPast("]]>");
        else if (s.startsWith("<!--", p) || s.startsWith("<?", p)) skipMisc();
        else if (s.charAt(p) == '<') n.add(element());
        else while (p < s.length() && s.charAt(p) != '<') p++; // text: not used by the protocol
      }
    }

    static String unescape(String v) throws IOException {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < v.length(); i++) {
        char c = v.charAt(i);
        if (c != '&') { b.append(c); continue; }
        int semi = v.indexOf(';', i);
        if (semi < 0) throw new IOException("bad entity in " + v);
        String e = v.substring(i + 1, semi);
        if (e.startsWith("#x")) b.appendCodePoint(Integer.parseInt(e.substring(2), 16));
        else if (e.startsWith("#")) b.appendCodePoint(Integer.parseInt(e.substring(1)));
        else if (ENTITIES.containsKey(e)) b.append(ENTITIES.get(e));
        else throw new IOException("unknown entity &" + e + "; in " + v);
        i = semi;
      }
      return b.toString();
    }

    static final Map<String, String> ENTITIES = new HashMap<String, String>();
    static {
      ENTITIES.put("lt", "<");
      ENTITIES.put("gt", ">");
      ENTITIES.put("amp", "&");
      ENTITIES.put("apos", "'");
      ENTITIES.put("quot", "\"");
    }

    /** One line, attributes sorted ignoring case, empty elements self-closed, as the SDK sends. */
    static String format(Node n) {
      StringBuilder b = new StringBuilder();
      write(b, n);
      return b.toString();
    }

    static void write(StringBuilder b, Node n) {
      b.append('<').append(n.name);
      List<String> keys = new ArrayList<String>(n.attrs.keySet());
      Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
      for (String k : keys) {
        b.append(' ').append(k).append('=');
        quote(b, n.attrs.get(k));
      }
      if (n.kids.isEmpty()) { b.append("/>"); return; }
      b.append('>');
      for (Node c : n.kids) write(b, c);
      b.append("</").append(n.name).append('>');
    }

    static void quote(StringBuilder b, String v) {
      boolean ascii = true;
      for (int i = 0; i < v.length(); i++) if (v.charAt(i) > 127) ascii = false;
      if (ascii && v.indexOf('<') < 0 && v.indexOf('&') < 0 && v.indexOf('\n') < 0) {
        if (v.indexOf('"') < 0) { b.append('"').append(v).append('"'); return; }
        if (v.indexOf('\'') < 0) { b.append('\'').append(v).append('\''); return; }
      }
      b.append('"');
      for (int i = 0; i < v.length(); i += Character.charCount(v.codePointAt(i))) {
        int ch = v.codePointAt(i);
        boolean plain = ch < 127 ? !(ch == '&' || ch == '<' || ch == '"' || ch == '\n'
            || (ch < ' ' && ch != '\r' && ch != '\t')) : !Character.isISOControl(ch) && Character.isDefined(ch);
        if (plain) b.appendCodePoint(ch);
        else if (ch == '&') b.append("&amp;");
        else if (ch == '<') b.append("&lt;");
        else if (ch == '"') b.append("&quot;");
        else if (ch < 1000) b.append("&#").append(ch).append(';');
        else b.append("&#x").append(Integer.toHexString(ch)).append(';');
      }
      b.append('"');
    }
  }

  /** Logs to stderr from its own thread; drops lines rather than block if nobody reads stderr. */
  static final class Log implements Runnable {
    static final BlockingQueue<String> QUEUE = new ArrayBlockingQueue<String>(1000);

    static void log(String msg) {
      QUEUE.offer("PrironoClient stand-in: " + msg);
    }

    static void flush() throws InterruptedException {
      for (int i = 0; i < 50 && !QUEUE.isEmpty(); i++) Thread.sleep(10);
      Thread.sleep(20);
    }

    public void run() {
      try {
        while (true) System.err.println(QUEUE.take());
      } catch (InterruptedException e) {
        // exiting
      }
    }
  }
}
