package it.galvezo.easysetup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the maker's web service and download server: a small HTTP server on loopback that
 * answers from the files in the folder it is given.
 * <ul>
 * <li>{@code /ws/checkUpdate} and {@code /ws/latestVersion} (query esid, versionCode, dev) answer in
 * the JSON envelope WebService parses (isError, errorMessage, errorCode, data), computed from the app
 * packages in {@code app/} (releases) and, when dev=1, {@code app/dev/} (development builds): each
 * package's versionCode and versionName are read from its binary AndroidManifest.xml.</li>
 * <li>Any other path is a file of the folder ({@code fw/NAME.mhx}, {@code modem_app/NAME.bin},
 * {@code app/NAME.apk}), sent with its Content-Length; the query is not needed to find it.</li>
 * </ul>
 * The app points at it with {@code -Dweb_service.url=BASE/ws/ -Dupdates.url=BASE/}. Run alone:
 * {@code java -cp CLASSPATH it.galvezo.easysetup.stubs.UpdateServer FOLDER [PORT]}.
 */
public class UpdateServer {

    private final File folder;
    private final HttpServer server;

    public UpdateServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, ending with '/'. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dweb_service.url=" + s.url() + "ws/ -Dupdates.url=" + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/ws/")) {
                String json = service(path.substring(4), query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Host"));
                if (json == null) {
                    send(ex, 404, new byte[0]);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/json");
                    send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The JSON answer of a service, or null for an unknown one. */
    private String service(String name, Map<String, String> q, String host) {
        if (!name.equals("checkUpdate") && !name.equals("latestVersion"))
            return null;
        long current;
        try {
            current = Long.parseLong(q.get("versionCode"));
        } catch (NumberFormatException e) {
            return envelope(true, "versionCode missing or not a number", 400, "null");
        }
        if (q.get("esid") == null || q.get("esid").isEmpty())
            return envelope(true, "esid missing", 401, "null");

        // The newest package among the releases, and the development builds when dev=1
        String[] dirs = "1".equals(q.get("dev")) ? new String[]{"app", "app/dev"} : new String[]{"app"};
        String bestDir = null, bestName = null, bestVersion = null;
        long bestCode = -1;
        for (String dir : dirs) {
            File[] files = new File(folder, dir).listFiles((d, n) -> n.endsWith(".apk"));
            for (File apk : files == null ? new File[0] : files) {
                Object[] version = manifestVersion(apk);
                if (version != null && (Long) version[0] > bestCode) {
                    bestCode = (Long) version[0];
                    bestVersion = (String) version[1];
                    bestDir = dir;
                    bestName = apk.getName();
                }
            }
        }
        if (name.equals("latestVersion")) {
            if (bestCode < 0)
                return envelope(true, "No package", 404, "null");
            return envelope(false, "", 0, "{\"versionCode\":" + bestCode + "}");
        }
        if (bestCode <= current)
            return envelope(false, "", 0, "{\"available\":false}");
        return envelope(false, "", 0, "{\"available\":true,\"version\":" + quote(bestVersion)
                + ",\"url\":" + quote("http://" + host + "/" + bestDir + "/") + ",\"name\":" + quote(bestName) + "}");
    }

    private static String envelope(boolean isError, String message, int code, String data) {
        return "{\"isError\":" + isError + ",\"errorMessage\":" + quote(message) + ",\"errorCode\":" + code + ",\"data\":" + data + "}";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * versionCode (Long) and versionName (String) of the manifest element of a package's binary
     * AndroidManifest.xml, or null when the file is no package.
     */
    static Object[] manifestVersion(File apk) {
        byte[] xml;
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null)
                return null;
            try (InputStream in = zip.getInputStream(entry)) {
                xml = in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        String[] strings = null;
        int pos = b.getShort(2) & 0xffff;       // after the XML chunk's header
        while (pos + 8 <= xml.length) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0001) {               // string pool
                strings = stringPool(b, pos);
            } else if (type == 0x0102 && strings != null && "manifest".equals(strings[b.getInt(pos + 20)])) {
                int ext = pos + (b.getShort(pos + 2) & 0xffff);
                int start = ext + (b.getShort(ext + 8) & 0xffff);
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                Long code = null;
                String name = null;
                for (int i = 0; i < count; i++) {
                    int a = start + i * attrSize;
                    String attr = strings[b.getInt(a + 4)];
                    int raw = b.getInt(a + 8);
                    int dataType = b.get(a + 15) & 0xff;
                    int data = b.getInt(a + 16);
                    if ("versionCode".equals(attr))
                        code = raw >= 0 ? Long.parseLong(strings[raw]) : data & 0xffffffffL;
                    else if ("versionName".equals(attr))
                        name = raw >= 0 ? strings[raw] : dataType == 0x03 ? strings[data] : null;
                }
                return code == null ? null : new Object[]{code, name};
            }
            if (size <= 0)
                break;
            pos += size;
        }
        return null;
    }

    private static String[] stringPool(ByteBuffer b, int pos) {
        int count = b.getInt(pos + 8);
        boolean utf8 = (b.getInt(pos + 16) & 0x100) != 0;
        int data = pos + b.getInt(pos + 20);
        int offsets = pos + (b.getShort(pos + 2) & 0xffff);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            int p = data + b.getInt(offsets + 4 * i);
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;          // length in UTF-16 units
                int len = b.get(p) & 0xff;
                if ((len & 0x80) != 0)
                    len = ((len & 0x7f) << 8) | (b.get(++p) & 0xff);
                out[i] = new String(b.array(), p + 1, len, StandardCharsets.UTF_8);
            } else {
                int len = b.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff);
                    p += 2;
                }
                out[i] = new String(b.array(), p + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return out;
    }
}
