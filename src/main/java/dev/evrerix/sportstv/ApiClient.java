/*
 * Fetches channel and stream-server lists as plain JSON over GET from one host, and match data
 * from a second host by posting an AES-encrypted device payload and decrypting the encrypted
 * reply. getJson and postEncrypted share the same pattern: open the connection with fixed
 * timeouts, read the whole body from the input or error stream, disconnect, then throw on any
 * non-2xx status before parsing. Each public method then checks a success flag or result code and
 * falls back to an empty array when the list field is absent. The only state kept is the
 * application context, which is used to read the device id, plus a static SecureRandom for IVs.
 */
package dev.evrerix.sportstv;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    // The sportstv.web and sportstv.sport system properties point the client at other hosts.
    private static final String WEB = System.getProperty("sportstv.web", "https://sports-web.example");
    /**
     * Endpoint names are appended directly, as in SPORT + "getMatches", so an overriding value
     * needs its trailing slash.
     */
    private static final String SPORT = System.getProperty("sportstv.sport", "http://sport-data.example/sport/");
    private static final String MAIN = "http://main-backend.example/api/live/livedrama/v13.0.0/";
    private static final String KEY = "0123456789abcdef";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds the application context, so a client that outlives an Activity does not keep that
     * Activity alive.
     */
    private final Context context;

    ApiClient(Context context) { this.context = context.getApplicationContext(); }

    JSONArray channels() throws Exception {
        JSONObject r = getJson(WEB + "/api/channels");
        // A missing or false success flag throws with the server message or a fixed default, and a
        // missing channels field yields an empty array.
        if (!r.optBoolean("success", false)) throw new Exception(r.optString("message", "تعذر جلب القنوات"));
        return r.optJSONArray("channels") != null ? r.optJSONArray("channels") : new JSONArray();
    }

    JSONArray servers(String channelId) throws Exception {
        // The id is URL-encoded so characters such as & or spaces cannot break the query string.
        JSONObject r = getJson(WEB + "/api/play?kind=channel&id=" + URLEncoder.encode(channelId, "UTF-8"));
        if (!r.optBoolean("success", false)) throw new Exception(r.optString("message", "لا يوجد بث متاح"));
        return r.optJSONArray("servers") != null ? r.optJSONArray("servers") : new JSONArray();
    }

    JSONArray matches() throws Exception {
        JSONObject r = postEncrypted(SPORT + "getMatches", payload());
        int result = r.optInt("result", -1);
        // Both 0 and 1 count as success, and a missing result becomes -1, which throws with the
        // text chosen by message().
        if (result != 0 && result != 1) throw new Exception(message(r));
        return r.optJSONArray("data") != null ? r.optJSONArray("data") : new JSONArray();
    }

    private JSONObject payload() throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty, and every such device then shares this fallback id and
        // the user_id derived from it.
        if (androidId == null || androidId.isEmpty()) androidId = "evrerix-tv";
        JSONObject p = new JSONObject();
        p.put("user_id", "evrerix_tv_" + shortHash(androidId));
        p.put("device_id", androidId);
        p.put("device_api", Integer.toString(Build.VERSION.SDK_INT));
        p.put("version_name", "187");
        p.put("language", "ar");
        p.put("timezone", TimeZone.getDefault().getID());
        p.put("device_type", "tv");
        p.put("KEY_ACTIVATED_TYPE", "202122");
        p.put("store", "direct");
        p.put("isStoreVersion", false);
        p.put("isPremium", false);
        p.put("isCoupon_active", false);
        p.put("hideAds", true);
        // Stored as a String, so it is serialized as a quoted string with escaped quotes rather
        // than as a nested object.
        p.put("appCount", "{\"runCount\":1,\"adsLoaded\":0,\"adsShowed\":0,\"adsFailed\":0}");
        p.put("mainServer", MAIN);
        return p;
    }

    private JSONObject getJson(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(18000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "EvreRixSportsTV/1.0 AndroidTV");
        int code = c.getResponseCode();
        String body;
        // Statuses from 200 to 399 read the input stream and all others read the error stream.
        // That stream may be null, which readAll turns into "".
        try { body = readAll(code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream()); } finally { c.disconnect(); }
        // The status is checked only after the body is read and the connection released, so a 3xx
        // still throws here.
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
        return new JSONObject(body);
    }

    private JSONObject postEncrypted(String address, JSONObject logical) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(18000); c.setInstanceFollowRedirects(true);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("User-Agent", "EvreRixSportsTV/1.0 AndroidTV");
        // Fixed-length mode needs the exact byte count, so the ciphertext is encoded to bytes
        // before getOutputStream is called.
        byte[] b = encrypt(logical.toString()).getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length);
        try (OutputStream out = c.getOutputStream()) { out.write(b); }
        int code = c.getResponseCode();
        String body;
        // Trimming before decrypt splits the body keeps surrounding whitespace out of both base64
        // parts.
        try { body = readAll(code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream()).trim(); } finally { c.disconnect(); }
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
        return new JSONObject(decrypt(body));
    }

    private static String message(JSONObject r) {
        Object m = r.opt("message");
        // A message object is treated as per-language text: "ar" is preferred, then "en", then the
        // default. Any other non-null value is stringified.
        if (m instanceof JSONObject) { JSONObject o = (JSONObject) m; return o.optString("ar", o.optString("en", "خطأ في الخادم")); }
        return m != null ? String.valueOf(m) : "خطأ في الخادم";
    }

    // Output format: base64(ciphertext) + ":" + base64(iv)
    private static String encrypt(String plain) throws Exception {
        byte[] key = KEY.getBytes(StandardCharsets.ISO_8859_1), iv = new byte[16];
        // A fresh random 16-byte IV is drawn on each call and sent with the ciphertext, so the
        // same payload encrypts differently each time.
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP) + ":" + Base64.encodeToString(iv, Base64.NO_WRAP);
    }

    // Expects base64(ciphertext) + ":" + base64(iv)
    private static String decrypt(String env) throws Exception {
        // A limit of 2 splits only at the first colon, and base64 never contains one. A body with
        // no colon throws before any decoding.
        String[] parts = env.split(":", 2); if (parts.length != 2) throw new Exception("Invalid encrypted response");
        byte[] key = KEY.getBytes(StandardCharsets.ISO_8859_1), iv = Base64.decode(parts[1], Base64.DEFAULT);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new String(c.doFinal(Base64.decode(parts[0], Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    // First 6 bytes of SHA-256 as lowercase hex
    private static String shortHash(String v) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8));
        // Six bytes give 12 hex characters. A negative byte such as -1 is formatted as "ff",
        // because %x on a Byte adds 256.
        StringBuilder s = new StringBuilder(); for (int i = 0; i < 6; i++) s.append(String.format(Locale.US, "%02x", d[i])); return s.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return ""; StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // readLine drops line terminators, so multi-line bodies are joined, and the
            // 6,000,000-character cap is checked after each line.
            String s; while ((s = r.readLine()) != null) { b.append(s); if (b.length() > 6_000_000) throw new Exception("Response too large"); }
        }
        return b.toString();
    }
}
