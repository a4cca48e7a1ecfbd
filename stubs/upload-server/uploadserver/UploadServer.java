// Stand-in for the upload server that the app posts its videos to (the real server can't be had).
// A small HTTPS server on localhost: it takes a multipart POST, checks that its "metadata" part
// holds JSON and its "video" part is not empty, stores both under a folder, and answers 201 with
// what it stored, or 400 with the reason. Its key and self-signed certificate for localhost are
// server.p12 beside this file (password "stand-in"); the app trusts that certificate through
// src/main/res/raw/keystore.bks.
//
// Run by hand: java stubs/upload-server/uploadserver/UploadServer.java [port] [folder]
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each POST to /upload goes through handle, which reads the boundary from the Content-Type header
 * and passes the whole body to parse, which uses indexOf to find the parts and keys them by their
 * name field. handle then checks the metadata with the recursive Json checker and writes both
 * parts into a subfolder named by a shared counter (1, 2, 3 from startup). Any RuntimeException,
 * such as parse's IllegalArgumentException, becomes a 400 through answer, and other methods get
 * 405. The video's file name is cut to its last path segment and defaults to video.mp4. Requests
 * are served only after start is called.
 */
public class UploadServer {

    public static final int DEFAULT_PORT = 8443;
    private static final String KEYSTORE = "stubs/upload-server/server.p12";
    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final Path folder;
    private final AtomicInteger uploads = new AtomicInteger();

    public UploadServer(int port, Path folder) throws Exception {
        this.folder = folder;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/upload", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "Only POST is taken");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
            if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
                answer(exchange, 400, "Not multipart/form-data with a boundary");
                return;
            }
            Map<String, Part> parts = parse(exchange.getRequestBody().readAllBytes(), boundary.group(1));
            Part metadata = parts.get("metadata");
            Part video = parts.get("video");
            if (metadata == null || !Json.isValid(new String(metadata.content, StandardCharsets.UTF_8))) {
                answer(exchange, 400, "The metadata part is missing or holds no JSON");
                return;
            }
            if (video == null || video.content.length == 0) {
                answer(exchange, 400, "The video part is missing or empty");
                return;
            }
            Path target = folder.resolve(Integer.toString(uploads.incrementAndGet()));
            Files.createDirectories(target);
            Files.write(target.resolve("metadata.json"), metadata.content);
            String videoName = video.fileName == null ? "video.mp4" : new File(video.fileName).getName();
            Files.write(target.resolve(videoName), video.content);
            answer(exchange, 201, "Stored metadata.json and " + videoName + " (" + video.content.length + " bytes) in " + target);
        } catch (RuntimeException e) {
            answer(exchange, 400, "Malformed request: " + e.getMessage());
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Part {
        String fileName;
        byte[] content;
    }

    /**
     * Splits a multipart body at "--boundary" lines and reads each part's name and file name.
     */
    static Map<String, Part> parse(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        if (start < 0) {
            throw new IllegalArgumentException("no boundary in the body");
        }
        while (true) {
            int headersStart = start + delimiter.length;
            if (body.length >= headersStart + 2 && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return parts;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new IllegalArgumentException("unterminated part");
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Part part = new Part();
            part.fileName = fileName.find() ? fileName.group(1) : null;
            part.content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            start = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A JSON syntax check (RFC 8259), enough to tell JSON from anything else.
     */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static boolean isValid(String text) {
            Json json = new Json(text);
            try {
                json.value();
                json.space();
                return json.pos == text.length();
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                return false;
            }
        }

        private void space() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private void expect(char c) {
            space();
            if (text.charAt(pos++) != c) {
                throw new IllegalArgumentException("expected " + c);
            }
        }

        private void value() {
            space();
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                space();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return;
                }
                do {
                    space();
                    string();
                    expect(':');
                    value();
                    space();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != '}') {
                    throw new IllegalArgumentException("unclosed object");
                }
            } else if (c == '[') {
                pos++;
                space();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return;
                }
                do {
                    value();
                    space();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != ']') {
                    throw new IllegalArgumentException("unclosed array");
                }
            } else if (c == '"') {
                string();
            } else {
                Matcher literal = Pattern.compile("true|false|null|-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
                        .matcher(text).region(pos, text.length());
                if (!literal.lookingAt()) {
                    throw new IllegalArgumentException("bad value at " + pos);
                }
                pos = literal.end();
            }
        }

        private void string() {
            if (text.charAt(pos++) != '"') {
                throw new IllegalArgumentException("expected a string");
            }
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    char escaped = text.charAt(pos++);
                    if (escaped == 'u') {
                        Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                        throw new IllegalArgumentException("bad escape");
                    }
                } else if (c < 0x20) {
                    throw new IllegalArgumentException("control character in a string");
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path folder = Path.of(args.length > 1 ? args[1] : "uploads");
        UploadServer server = new UploadServer(port, folder);
        server.start();
        System.out.println("Upload server stand-in on https://localhost:" + port + "/upload, storing in " + folder.toAbsolutePath());
    }
}
