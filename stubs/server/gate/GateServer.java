// Stand-in for the servers the app reports to, which can't be had here: the GPS gate
// (gg3my/gpsgate.aspx), the two upload scripts, the version file and the update download.
// JDK only. Run alone:
//   java stubs/server/gate/GateServer.java --port 8080 --account driver:secret1 [--version 2.0] [--download app.apk]
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GateServer {

    public static final String GATE = "/gg3my/gpsgate.aspx";
    public static final String UPLOAD = "/upload/upload.php";
    public static final String UPLOAD_IMG = "/uploadimg/uploadimg.php";
    public static final String VERSION = "/ver/wtd/wtd.php";
    public static final String DOWNLOAD = "/wtd/download/wtd.apk";

    private final HttpServer server;
    private final Map<String, String> accounts = new LinkedHashMap<>();
    /** Every report the gate accepted, as its query parameters, oldest first. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Where uploaded files are stored under the names they were sent with. */
    public final File uploads;
    public volatile String version = "1.0";
    public volatile byte[] download = new byte[0];

    public GateServer(int port) throws IOException {
        uploads = Files.createTempDirectory("gate-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addAccount(String username, String password) {
        accounts.put(username, password);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // a doubled slash would read as an authority to URI: take the path from the raw request target
        String target = exchange.getRequestURI().toString();
        String path = target.split("\\?", 2)[0].replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        byte[] body = readAll(exchange.getRequestBody());
        int code = 200;
        byte[] answer;
        if (path.equals(GATE)) {
            answer = text(gate(query(target)));
        } else if (path.equals(UPLOAD) || path.equals(UPLOAD_IMG)) {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String name = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, parts);
            if (name == null) {
                code = 400;
                answer = text("no uploadedfile");
            } else {
                Files.write(new File(uploads, name).toPath(), parts.get("uploadedfile"));
                if (path.equals(UPLOAD_IMG)) {
                    answer = text(name + " is uploaded. LatLon=,");
                } else {
                    String gpsgate = new String(parts.getOrDefault("gpsgate", new byte[0]), StandardCharsets.UTF_8);
                    String result = gate(query(gpsgate));
                    answer = text(result.equals("OK") ? name : result);
                }
            }
        } else if (path.equals(VERSION)) {
            answer = text(version);
        } else if (path.equals(DOWNLOAD)) {
            answer = download;
        } else {
            code = 404;
            answer = text("not found");
        }
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Checks the account; a call that carries more than the account is recorded as a report. */
    private String gate(Map<String, String> params) {
        String password = accounts.get(params.get("username"));
        if (password == null || !password.equals(invert(params.get("pw")))) {
            return "ERROR Wrong username or password";
        }
        if (params.size() > 2) {
            reports.add(params);
        }
        return "OK";
    }

    /** The app's password encoding: reversed, digits and letters mirrored, letter case swapped. */
    static String invert(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append((char) ('9' - (c - '0')));
            } else if (c >= 'a' && c <= 'z') {
                sb.append((char) ('Z' - (c - 'a')));
            } else if (c >= 'A' && c <= 'Z') {
                sb.append((char) ('z' - (c - 'A')));
            }
        }
        return sb.toString();
    }

    /** The decoded query parameters of a URL or request target. */
    private static Map<String, String> query(String target) {
        Map<String, String> params = new LinkedHashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Splits a multipart/form-data body into its parts; returns the file name of "uploadedfile". */
    private static String multipart(String contentType, byte[] body, Map<String, byte[]> parts) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String fileName = null;
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            if (name.equals("uploadedfile")) {
                fileName = new File(new String(attribute(headers, "filename").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName();
            }
        }
        return fileName;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        List<String[]> accounts = new ArrayList<>();
        String version = null;
        String download = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--account": accounts.add(args[i + 1].split(":", 2)); break;
                case "--version": version = args[i + 1]; break;
                case "--download": download = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        GateServer server = new GateServer(port);
        for (String[] account : accounts) {
            server.addAccount(account[0], account[1]);
        }
        if (version != null) {
            server.version = version;
        }
        if (download != null) {
            server.download = Files.readAllBytes(new File(download).toPath());
        }
        System.out.println("gate stand-in at " + server.url() + ", uploads in " + server.uploads);
    }
}
