/*
 * Drives the app into its failure and empty states and checks the message each one shows. Every
 * test starts from the stub on a fresh copy of the data folder. It then breaks that copy by
 * emptying, deleting or replacing files, or swaps the stub for its own server on the same port.
 * assertMessage is the shared check used by all of them.
 */
package dev.evrerix.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
    @Before
    public void stub() throws Exception {
        // Tv.startStub rebuilds the data copy before each test, so files deleted or rewritten by
        // one test do not carry into the next.
        Tv.startStub();
    }

    /** A sports-data server that refuses the request, then one whose reply does not decrypt. */
    @Test
    public void refusedOrUndecryptableMatches() throws Exception {
        // The stub must be down so this test's server can bind the same loopback port, which the
        // app was pointed at through the system properties startStub set.
        Tv.stopStub();
        // A one-element array, so the handler lambda, which can only capture effectively final
        // locals, still sees the reply swapped in later.
        String[] reply = {encrypted("{\"result\":-1,\"message\":{\"ar\":\"مرفوض\",\"en\":\"Refused\"}}")};
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Tv.port), 0);
        // Only the getMatches path is served. The handler ignores the request body, counts the
        // call and answers 200 with whatever reply holds.
        server.createContext("/sport/getMatches", exchange -> {
            requests.incrementAndGet();
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The first reply is a well-formed encrypted envelope whose JSON carries result -1, so
            // this load checks a refusal from the server.
            MainActivity activity = Tv.launch();
            assertMessage(activity, "تعذر تحميل المباريات");
            // Plain JSON with no colon and IV part, so this reply cannot be decrypted. The second
            // load must fail for that reason rather than for a refusal.
            reply[0] = "{\"result\":1,\"data\":[]}";
            Tv.click(activity, "↻ تحديث");
            // Exactly two requests, one from launch and one from the refresh click. Any extra
            // request made after a failure would change this count.
            assertEquals(2, requests.get());
            assertMessage(activity, "تعذر تحميل المباريات");
        } finally {
            // stop(0) frees the port at once, and startStub then restarts the stub process on that
            // same port so later tests find it.
            server.stop(0);
            Tv.startStub();
        }
    }

    @Test
    public void emptyListsSayNothingIsThere() throws Exception {
        // Both lists are valid but empty, so these messages come from empty data, not from a
        // failed request.
        Tv.write("matches.json", "[]");
        Tv.write("channels.json", "[]");
        MainActivity activity = Tv.launch();
        assertMessage(activity, "لا توجد مباريات اليوم");
        Tv.click(activity, "القنوات الرياضية");
        assertMessage(activity, "لا توجد قنوات متاحة حالياً");
    }

    /** success:false, then HTTP 500 from a data file that can't be read. */
    @Test
    public void failedChannelLoads() throws Exception {
        // Without channels.json the stub answers success:false.
        Files.delete(Tv.data.resolve("channels.json"));
        MainActivity activity = Tv.launch();
        Tv.click(activity, "القنوات الرياضية");
        assertMessage(activity, "تعذر تحميل القنوات");
        // A directory under that name passes the stub's existence check but cannot be read as a
        // file. The stub's handler therefore throws and answers HTTP 500.
        Files.createDirectory(Tv.data.resolve("channels.json"));
        Tv.click(activity, "↻ تحديث");
        assertMessage(activity, "تعذر تحميل القنوات");
    }

    @Test
    public void channelsWithoutPlayableServers() throws Exception {
        Tv.write("matches.json", "[{\"firstTeam\":\"أ\",\"secondtTeam\":\"ب\",\"channel\":\"nope\"}]");
        // This channel's only server is an rtmp URL, yet the count asserted below must read 0, so
        // such a server must not count as playable.
        Tv.write("servers/abtal.json", "[{\"name\":\"RTMP\",\"url\":\"rtmp://streams.invalid/live\"}]");
        MainActivity activity = Tv.launch();
        Tv.watch(activity, "أ");
        assertTrue(Tv.texts(activity).contains("تعذر جلب سيرفرات القناة"));
        // BACK closes the player overlay, so the header is reachable again for the channels tab.
        Tv.press(activity, android.view.KeyEvent.KEYCODE_BACK);
        Tv.click(activity, "القنوات الرياضية");
        Tv.watch(activity, "أبطال الرياضة");
        assertTrue(Tv.texts(activity).contains("لا يوجد سيرفر بث متاح"));
        assertTrue(Tv.texts(activity).contains("السيرفرات (0)"));
    }

    /**
     * Passes only when message is the first line of a shown text that goes on after a newline. A
     * separate shown text must also equal تعذر الاتصال exactly.
     */
    private static void assertMessage(MainActivity activity, String message) {
        assertTrue(Tv.texts(activity).stream().anyMatch(t -> t.startsWith(message + "\n")));
        assertTrue(Tv.texts(activity).contains("تعذر الاتصال"));
    }

    /**
     * Builds a reply in the envelope the stub's getMatches uses: base64 ciphertext, a colon, then
     * base64 IV. It uses the same key literal as stubs/StubServer.java, but a fixed IV instead of
     * a random one.
     */
    private static String encrypted(String plain) throws Exception {
        byte[] iv = new byte[16];
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1), "AES"),
                new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8))) + ":" + b64.encodeToString(iv);
    }
}
