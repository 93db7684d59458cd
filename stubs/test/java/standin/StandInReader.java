/*
 * Stand-in for a Solvilio barcode reader (a device): a plain DMCC speaker. It answers the login,
 * keeps the settings it is sent and answers GETs from them, emits the results of the types set
 * with SET DATA.RESULT-TYPE after TRIGGER ON (one code, several codes or a bad read, with the
 * symbology and GS1 flag it is given), live images on LIVEIMG.SEND, and status events on request.
 * It listens on 127.0.0.1 (TCP) or serves any pair of streams (Bluetooth socket pipes, an MX
 * relay). Frames follow the DMCC wire format that DmccParser reads.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInReader {
    private static final Pattern COMMAND = Pattern.compile("^\\|\\|(\\d*)(?::(\\d*))?(?:;(\\d+))?(?:;([^>]*))?>(.*)$");

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private volatile boolean refuseLogin;
    private volatile boolean silent;
    private volatile boolean binaryReadString;
    private volatile String[] codes = {"STANDIN-0001"};
    private volatile String symbology = "QR";
    private volatile boolean gs1;
    private volatile OutputStream out;
    private ServerSocket server;
    private int resultId;

    public StandInReader() {
        reset();
    }

    private void reset() {
        settings.clear();
        settings.put("DEVICE.TYPE", "Stand-in reader");
        settings.put("BATTERY.CHARGE", "85");
        settings.put("LIGHT.INTERNAL-ENABLE", "ON");
        settings.put("DATA.RESULT-TYPE", "0");
    }

    /** Answers the next logins with "Login failed". */
    public void setRefuseLogin(boolean refuse) { refuseLogin = refuse; }

    /** While set, commands are read but not answered (and trigger nothing). */
    public void setSilent(boolean silent) { this.silent = silent; }

    /** Commands starting with the prefix are answered with this error status. */
    public void failWith(String commandPrefix, int status) { failures.put(commandPrefix, status); }

    /** Read strings go out as length-prefixed binary (for setExpectReadStringAsResponse). */
    public void setBinaryReadString(boolean binary) { binaryReadString = binary; }

    /** The text the next reads decode. */
    public void setReadString(String text) { codes = new String[] {text}; }

    /** The codes the next reads decode: none gives a bad read, several a result per code. */
    public void setReadStrings(String... texts) { codes = texts.clone(); }

    /** The symbology name the next reads report, and whether their data is GS1. */
    public void setSymbology(String name, boolean isGS1) { symbology = name; gs1 = isGS1; }

    /** The value a GET of the key answers. */
    public String getSetting(String key) { return settings.get(key); }

    /** Command texts received so far, without their headers. */
    public synchronized List<String> getCommands() { return new ArrayList<>(commands); }

    /** Listens on 127.0.0.1 and serves one connection after another; returns the port. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s.getInputStream(), s.getOutputStream());
                } catch (IOException ignored) {
                    // the connection or the server was closed
                }
            }
        }, "stand-in reader");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Serves the streams on a thread of its own (which does all reads and replies). */
    public void start(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                serve(in, out);
            } catch (IOException ignored) {
                // the peer went away
            }
        }, "stand-in reader");
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening and drops the current connection. */
    public void close() throws IOException {
        if (server != null) server.close();
        OutputStream o = out;
        if (o != null) o.close();
    }

    /** Runs one session until the stream ends: the login line, then one command per line. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        this.out = out;
        String user = readLine(in);
        if (user == null) return;
        boolean loggedIn = !refuseLogin;
        send(ascii(loggedIn ? "Login succeeded\r\n" : "Login failed\r\n"));
        String line;
        while ((line = readLine(in)) != null) {
            Matcher m = COMMAND.matcher(line);
            if (loggedIn && m.matches()) handle(m.group(2), m.group(5).trim());
        }
    }

    private void handle(String id, String command) throws IOException {
        synchronized (this) {
            commands.add(command);
        }
        if (silent) return;
        String[] words = command.split(" ", 3);
        String verb = words[0].toUpperCase();
        int status = 0;
        String text = "";
        byte[] binary = null;
        Integer failure = failureFor(command);
        if (failure != null) {
            status = failure;
        } else if (verb.equals("SET") || verb.equals("GET")) {
            // SET takes a key and a value, GET a key; GET answers from what was set
            if (words.length != (verb.equals("SET") ? 3 : 2)) status = 102;
            else if (verb.equals("SET")) settings.put(words[1].toUpperCase(), words[2]);
            else if ((text = settings.get(words[1].toUpperCase())) == null) { status = 102; text = ""; }
        } else if (verb.equals("LIVEIMG.SEND")) {
            String[] args = command.split(" ");
            try {
                int quality = Integer.parseInt(args[3]);
                binary = quality < 0 || quality > 100 ? null : image(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            } catch (RuntimeException e) {
                binary = null;
            }
            if (binary == null) status = 102; else text = String.valueOf(binary.length);
        } else if (verb.equals("CONFIG.DEFAULT") || verb.equals("DEVICE.DEFAULT")) {
            reset();
        } else if (!command.equals("TRIGGER ON") && !command.equals("TRIGGER OFF")
                && !verb.equals("BEEP") && !verb.equals("COM.BUFFER-START-SEND")) {
            status = 101;
        }
        if (id == null || id.isEmpty()) return; // commands without an id get no reply
        send(ascii("||0:" + id + "[" + status + "]" + escape(text) + "\r\n"));
        if (binary != null) send(binary);
        if (status == 0 && command.equals("TRIGGER ON")) emitResults();
    }

    private Integer failureFor(String command) {
        for (Map.Entry<String, Integer> f : failures.entrySet()) {
            if (command.startsWith(f.getKey())) return f.getValue();
        }
        return null;
    }

    /** Sends one read's results, of the types DATA.RESULT-TYPE selects, all with one id. */
    private void emitResults() throws IOException {
        int types = Integer.parseInt(settings.get("DATA.RESULT-TYPE").trim());
        String[] read = codes;
        // Each code of a several-code read gets an id of its own below the read's id.
        int rid = resultId += read.length > 1 ? read.length + 1 : 1;
        String code = String.join("\r\n", read);
        if ((types & (1 | 128)) != 0) {
            if (binaryReadString) sendBinary(rid, 1, code.getBytes(StandardCharsets.UTF_8));
            else send(ascii("||::" + rid + "[1]" + escape(code) + "\r\n"));
        }
        if ((types & 2) != 0) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\r\n<result id=\"" + rid + "\" image_id=\""
                    + (read.length > 1 ? -1 : rid) + "\" version=\"1\">");
            for (int i = 0; read.length > 1 && i < read.length; i++) {
                xml.append("<result id=\"").append(rid - i - 1).append("\" image_id=\"").append(rid).append("\">")
                        .append(general(read[i], true)).append("</result>");
            }
            sendBinary(rid, 3, ascii(xml.append(general(code, read.length == 1)).append("</result>").toString()));
        }
        if ((types & 4) != 0) {
            sendBinary(rid, 4, ascii("<statistics><read_stats><good_reads>" + rid
                    + "</good_reads><bad_reads>0</bad_reads></read_stats></statistics>"));
        }
        if ((types & 8) != 0) sendBinary(rid, 5, image(2, 0));
        if ((types & 16) != 0) {
            StringBuilder svg = new StringBuilder("<svg id=\"" + rid + "\">");
            for (int i = 0; i < Math.max(1, read.length); i++) {
                svg.append("<g id=\"").append(read.length > 1 ? rid - i - 1 : rid).append("\"></g>");
            }
            sendBinary(rid, 6, ascii(svg.append("</svg>").toString()));
        }
        if ((types & 32) != 0) send(ascii("||::" + rid + "[7]<training id=\"" + rid + "\">trained</training>\r\n"));
        if ((types & 64) != 0) {
            sendBinary(rid, 10, ascii("<quality id=\"" + rid + "\"><grade>A</grade></quality>"));
        }
    }

    /** An XML result's general part; only a single code's tells its encoding, GS1 flag and symbology. */
    private String general(String code, boolean single) {
        return "<general><status>" + (code.isEmpty() ? "BAD READ" : "GOOD READ") + "</status>"
                + (single ? "<readStringEncoding>UTF-8</readStringEncoding>" : "")
                + "<full_string encoding=\"base64\">" + Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8))
                + "</full_string>" + (single ? "<isGS1>" + (gs1 ? 1 : 0) + "</isGS1><symbology>" + symbology + "</symbology>" : "")
                + "</general>";
    }

    /** Sends a status event; "online" and "offline" set the reader's connection status. */
    public void sendStatusEvent(String status) throws IOException {
        sendBinary(0, 12, ascii("<event><connection><status>" + status + "</status></connection></event>"));
    }

    /** Sends bytes as they are, e.g. bytes outside the protocol. */
    public void send(byte[] bytes) throws IOException {
        OutputStream o = out;
        synchronized (this) {
            o.write(bytes);
            o.flush();
        }
    }

    private void sendBinary(int rid, int status, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(ascii("||::" + rid + "[" + status + "]" + data.length + "\r\n"));
        frame.write(data);
        send(frame.toByteArray());
    }

    /** A 64x64 gradient (halved size times) as BMP (format 0) or JPEG (1); null otherwise. */
    private static byte[] image(int size, int format) throws IOException {
        if (size < 0 || size > 3 || format < 0 || format > 1) return null;
        int side = 64 >> size;
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) img.setRGB(x, y, (x * 255 / side) << 8 | (y * 255 / side));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format == 0 ? "bmp" : "jpg", bytes);
        return bytes.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) return null;
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII.name());
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
