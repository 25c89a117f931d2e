// StationStub: a stand-in, run on 127.0.0.1, for the internet radio station, podcast feed host and
// web file host that the app's playlist names (example hosts), which can't be reached here.
// It also answers as an HTTP proxy, so http.proxyHost=127.0.0.1 / http.proxyPort=PORT points the
// example hosts at it. Usage: java stubs/StationStub.java PORT FOLDER [MAX_LISTENERS]
package stubs;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Serves a looping live stream, its status page, an RSS feed and plain files from one folder. */
public class StationStub {
    /** Audio bytes between two stream metadata blocks. */
    public static final int METAINT = 8192;
    /** Bytes sent at once to a new listener before pacing to the bitrate starts. */
    public static final int BURST = 2 * METAINT;
    /** Bitrate in kbit/s, reported in icy-br and /7.html and used to pace the stream. */
    public volatile int bitrate = 128;

    private final File folder;
    private final int maxListeners;
    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners, peak;
    private volatile String nowPlaying;

    /** Binds 127.0.0.1:port (0 picks a free port) to serve folder; call start() to serve. */
    public StationStub(int port, File folder, int maxListeners) throws IOException {
        this.folder = folder.getAbsoluteFile();
        this.maxListeners = maxListeners;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Sets the bitrate in kbit/s and returns this. */
    public StationStub bitrate(int kbps) { bitrate = kbps; return this; }

    /** The bound port. */
    public int port() { return server.getLocalPort(); }

    /** Accepts connections on a daemon thread, one daemon thread per connection. */
    public void start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    daemon(() -> handle(s), "station-conn");
                } catch (IOException e) { /* closed by stop() */ }
            }
        }, "station-accept");
    }

    /** Closes the server socket and every open connection. */
    public void stop() {
        try { server.close(); } catch (IOException e) { /* already closed */ }
        for (Socket s : open) try { s.close(); } catch (IOException e) { /* ignore */ }
    }

    /** Listeners on /stream right now. */
    public synchronized int listeners() { return listeners; }

    /** Most simultaneous listeners so far. */
    public synchronized int peak() { return peak; }

    /** Distinct listener addresses so far. */
    public int uniqueListeners() { return uniqueListeners.size(); }

    /** Title now playing: the last one streamed, else the first mp3's. */
    public String nowPlaying() {
        String t = nowPlaying;
        if (t != null) return t;
        List<File> tracks = tracks();
        return tracks.isEmpty() ? "" : title(tracks.get(0));
    }

    /** Command line entry: PORT FOLDER [MAX_LISTENERS]; serves until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java StationStub.java PORT FOLDER [MAX_LISTENERS]");
            System.exit(2);
        }
        StationStub stub = new StationStub(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 32);
        stub.start();
        System.out.println("StationStub serving " + stub.folder + " on http://127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }

    /** Runs r on a new daemon thread. */
    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Answers the one request on this connection, then closes it. */
    private void handle(Socket s) {
        try (s; OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if (request.length < 2) { send(out, "400 Bad Request", "text/plain", "bad request\n".getBytes(UTF_8), false); return; }
            boolean head = request[0].equalsIgnoreCase("HEAD");
            String target = request[1], host = headers.get("host");
            int scheme = target.indexOf("://");
            if (scheme >= 0) { // proxy request: keep the path only
                int slash = target.indexOf('/', scheme + 3);
                if (host == null) host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            target = target.replaceAll("[?#].*", "");
            String path = URLDecoder.decode(target.replace("+", "%2B"), UTF_8);
            if (host == null) host = "127.0.0.1:" + port();
            if (path.equals("/stream")) stream(s, in, out, "1".equals(headers.get("icy-metadata")), head);
            else if (path.equals("/7.html")) send(out, "200 OK", "text/html", status().getBytes(UTF_8), head);
            else if (path.equals("/feed.xml")) send(out, "200 OK", "application/rss+xml", feed(host).getBytes(UTF_8), head);
            else file(out, path, head);
        } catch (IOException | IllegalArgumentException e) { // client went away, or a bad %-escape
        } finally {
            open.remove(s);
        }
    }

    /** Reads one header line (ISO-8859-1), without its line end; "" at end of input. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    /** Writes a complete response with Content-Length. */
    private static void send(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        if (!head) out.write(body);
        out.flush();
    }

    /** The SHOUTcast v1 status line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    private String status() {
        int current, most;
        synchronized (this) { current = listeners; most = peak; }
        // The second field is always 1, even when the folder holds no playable mp3. On a SHOUTcast
        // v1 server this field reports whether a source is connected, and it is 0 when none is.
        return "<html><body>" + current + ",1," + most + "," + maxListeners + "," + uniqueListeners.size()
                + "," + bitrate + "," + nowPlaying() + "</body></html>";
    }

    /** An RSS 2.0 podcast feed with one item per mp3, enclosures on the given host. */
    private String feed(String host) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
                .append("<title>").append(xml(folder.getName())).append("</title>\n")
                .append("<link>http://").append(xml(host)).append("/</link>\n")
                .append("<description>").append(xml("Episodes from " + folder.getName())).append("</description>\n");
        List<File> tracks = tracks();
        for (int i = 0; i < tracks.size(); i++) {
            File f = tracks.get(i);
            String url = "http://" + host + "/" + URLEncoder.encode(f.getName(), UTF_8).replace("+", "%20");
            sb.append("<item><title>").append(xml(title(f))).append("</title>")
              .append("<description>").append(xml("Episode " + (i + 1) + ": " + title(f))).append("</description>")
              .append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(f.length())
              .append("\" type=\"audio/mpeg\"/></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** Serves a file under the folder, or 404. */
    private void file(OutputStream out, String path, boolean head) throws IOException {
        Path base = folder.toPath().normalize();
        Path p = base.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(base) || !Files.isRegularFile(p)) {
            send(out, "404 Not Found", "text/plain", ("not found: " + path + "\n").getBytes(UTF_8), head);
            return;
        }
        String type = Files.probeContentType(p), name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (type == null) type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".xml") ? "application/xml" : "application/octet-stream";
        send(out, "200 OK", type, Files.readAllBytes(p), head);
    }

    /** Streams the mp3s in a loop, paced to the bitrate, with metadata blocks if asked, until the client leaves. */
    private void stream(Socket s, InputStream in, OutputStream out, boolean meta, boolean head) throws IOException {
        // The reply begins with an HTTP/1.0 status line. A SHOUTcast v1 server answers stream
        // listeners with "ICY 200 OK" instead, so a client that only accepts HTTP status lines
        // passes here but may not against a real v1 station.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + folder.getName() + "\r\nicy-br: " + bitrate
                + (meta ? "\r\nicy-metaint: " + METAINT : "") + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.flush();
        List<File> tracks = tracks();
        if (head || tracks.stream().allMatch(f -> f.length() == 0)) return;
        // Listeners are counted here but never refused once maxListeners is reached. maxListeners
        // only shows up in /7.html. A SHOUTcast server turns new listeners away when it is full.
        synchronized (this) { peak = Math.max(peak, ++listeners); }
        uniqueListeners.add(s.getInetAddress().getHostAddress());
        Thread streamer = Thread.currentThread();
        daemon(() -> { // a client hanging up shows as end of input: end its stream at once
            try { while (in.read() >= 0) { } s.close(); } catch (IOException e) { /* closed */ }
            streamer.interrupt();
        }, "station-hangup");
        try {
            long start = System.currentTimeMillis(), sent = 0;
            int untilMeta = METAINT;
            byte[] buf = new byte[4096];
            for (int i = 0; ; i = (i + 1) % tracks.size()) {
                File f = tracks.get(i);
                nowPlaying = title(f);
                try (InputStream audio = new FileInputStream(f)) {
                    for (int n; (n = audio.read(buf, 0, meta ? Math.min(buf.length, untilMeta) : buf.length)) > 0; ) {
                        out.write(buf, 0, n);
                        sent += n;
                        if (meta && (untilMeta -= n) == 0) { out.write(metadata(title(f))); untilMeta = METAINT; }
                        out.flush();
                        long wait = (sent - BURST) * 8 / Math.max(1, bitrate) - (System.currentTimeMillis() - start);
                        if (wait > 0) Thread.sleep(wait);
                    }
                }
            }
        } catch (InterruptedException e) { // hung up
        } finally {
            synchronized (this) { listeners--; }
        }
    }

    /** One metadata block: a length byte N, then StreamTitle='title'; zero-padded to N*16 bytes. */
    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        int n = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + n * 16];
        block[0] = (byte) n;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, n * 16));
        return block;
    }

    /** The folder's mp3 files, sorted by name. */
    private List<File> tracks() {
        File[] files = folder.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".mp3") && new File(d, name).isFile());
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    /** A file's name without its extension. */
    private static String title(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Escapes text for XML. */
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
