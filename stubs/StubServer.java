/*
 * Stand-in for every host the app calls, on 127.0.0.1, built on the JDK alone:
 *   the sports web API   GET  /api/channels, GET /api/play?kind=channel&id=ID
 *   the sports-data API  POST /sport/getMatches  (AES/CBC/PKCS5Padding both ways, base64(ciphertext):base64(iv))
 *   the stream and logo host: any other GET serves a file of the data folder (HLS playlists and segments, logos).
 * Its data are plain files read on each request: channels.json, servers/ID.json, matches.json; "{base}" in them
 * stands for this server's own address.
 * Run: java stubs/StubServer.java PORT [DATA_DIR]   (PORT 0 takes a free one; it prints "stub listening on URL")
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One "/" context sends every request to handle on a pool of threads, which picks the answer by
 * method and path. Any exception becomes a 500 with the exception text, and each exchange is
 * closed afterwards. Refusals, such as an unknown channel or a getMatches body that fails to
 * decrypt or lacks user_id or device_id, still come back as 200 with a JSON failure body. A file
 * outside the data folder, or one that is not a regular file, gets a 404.
 */
public class StubServer {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern USER_ID = Pattern.compile("\"user_id\"\\s*:\\s*\"[^\"]+\"");
    private static final Pattern DEVICE_ID = Pattern.compile("\"device_id\"\\s*:\\s*\"[^\"]+\"");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final Path data;
    private final String base;

    private StubServer(Path data, String base) {
        this.data = data;
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        StubServer stub = new StubServer(data, "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub listening on " + stub.base + " with data " + data);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/sport/getMatches")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            send(exchange, 200, "text/plain", encrypt(matches(body)));
        } else if (path.equals("/api/channels")) {
            Path file = data.resolve("channels.json");
            send(exchange, 200, "application/json", Files.exists(file)
                    ? "{\"success\":true,\"channels\":" + read(file) + "}"
                    : "{\"success\":false,\"message\":\"لا توجد قائمة قنوات\"}");
        } else if (path.equals("/api/play")) {
            String id = query(exchange, "id");
            Path file = data.resolve("servers").resolve(id + ".json");
            boolean known = "channel".equals(query(exchange, "kind")) && ID.matcher(id).matches() && Files.exists(file);
            send(exchange, 200, "application/json", known
                    ? "{\"success\":true,\"servers\":" + read(file) + "}"
                    : "{\"success\":false,\"message\":\"القناة غير موجودة\"}");
        } else {
            Path file = data.resolve(path.substring(1)).normalize();
            if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type(file.toString()));
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** The logical answer to a getMatches body: refused unless it decrypts and names the device. */
    private String matches(String body) throws IOException {
        String request;
        try {
            request = decrypt(body);
        } catch (Exception e) {
            return refusal("تعذر فك تشفير الطلب", "The request could not be decrypted");
        }
        if (!USER_ID.matcher(request).find() || !DEVICE_ID.matcher(request).find()) {
            return refusal("بيانات الجهاز ناقصة", "The device fields are missing");
        }
        return "{\"result\":1,\"data\":" + read(data.resolve("matches.json")) + "}";
    }

    private static String refusal(String ar, String en) {
        return "{\"result\":-1,\"message\":{\"ar\":\"" + ar + "\",\"en\":\"" + en + "\"}}";
    }

    private String read(Path file) throws IOException {
        return Files.readString(file).replace("{base}", base);
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String type(String name) {
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8))) + ":" + b64.encodeToString(iv);
    }

    private static String decrypt(String envelope) throws Exception {
        String[] parts = envelope.split(":", 2);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Base64.getDecoder().decode(parts[1])));
        return new String(c.doFinal(Base64.getDecoder().decode(parts[0])), StandardCharsets.UTF_8);
    }
}
