package dev.evrerix.sportstv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: runs stubs/StubServer.java on a copy of stubs/data and points the app at it, starts
 * MainActivity, advances the main looper's clock while the io pool and the player work, and reads the screen.
 */
final class Tv {
    static Path source = Paths.get("stubs/data");
    static Path data;
    static int port;
    private static Process stub;

    private Tv() {}

    /** Starts the stub (again, on the same port, after stopStub) on a fresh copy of source. */
    static synchronized void startStub() throws Exception {
        if (data == null) data = Files.createTempDirectory("stub-data");
        resetData();
        if (stub != null && stub.isAlive()) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "stubs/StubServer.java", Integer.toString(port), data.toString())
                .redirectErrorStream(true).start();
        Process started = stub;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("stub listening on ")) throw new IllegalStateException("stub: " + line);
        String base = line.split(" ")[3];
        port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        System.setProperty("sportstv.web", base);
        System.setProperty("sportstv.sport", base + "/sport/");
        System.setProperty("sportstv.site", base);
    }

    static synchronized void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    private static void resetData() throws Exception {
        try (Stream<Path> old = Files.walk(data)) {
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    static void write(String name, String content) throws Exception {
        Files.writeString(data.resolve(name), content);
    }

    /** Starts MainActivity as the TV launcher does and settles until today's matches have loaded. */
    static ActivityController<MainActivity> start() {
        // A TV has no touch screen, so its windows start out of touch mode and D-pad focus shows.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settleLoad(controller.get());
        return controller;
    }

    static MainActivity launch() {
        return start().get();
    }

    /** Settles until no list load is under way. */
    static void settleLoad(MainActivity activity) {
        settle(() -> texts(activity).stream().noneMatch(t -> t.startsWith("جاري تحميل")));
    }

    /** Clicks a header button and settles until the list it loads is shown. */
    static void click(MainActivity activity, String label) {
        find(activity, TextView.class, label).performClick();
        settleLoad(activity);
    }

    /** Advances the clock in 10 ms steps, with short real sleeps, until done holds (at most 1500 steps). */
    static void settle(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) step(10);
    }

    /** Settles until a shown text contains part. */
    static void settle(MainActivity activity, String part) {
        settle(() -> texts(activity).stream().anyMatch(t -> t.contains(part)));
    }

    static void step(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a remote key as the system delivers it, moving focus as its focus search does when nothing consumes a D-pad key. */
    static void press(MainActivity activity, int keyCode) {
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = focused(activity);
        View next = consumed || direction == 0 || focused == null ? null : focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        step(10);
    }

    static View focused(MainActivity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    static View content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The shown texts of the screen, in drawing order. */
    static List<String> texts(MainActivity activity) {
        return texts(content(activity));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first shown view of the given type in the tree, and for a TextView the one showing text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(MainActivity activity, Class<T> type, String text) {
        return find(content(activity), type, text);
    }

    /** The open player, or null when the player overlay is closed. */
    static Player player(MainActivity activity) {
        PlayerView view = find(activity, PlayerView.class, null);
        return view == null ? null : view.getPlayer();
    }

    /** Clicks the card that shows text and settles until its player plays or shows a final error. */
    static Player watch(MainActivity activity, String text) {
        card(activity, text).performClick();
        Player player = player(activity);
        settle(() -> player.isPlaying() || texts(activity).stream().anyMatch(t -> t.startsWith("تعذر") || t.startsWith("لا يوجد")));
        return player;
    }

    /** The card (the grid's child) that shows text. */
    static View card(MainActivity activity, String text) {
        View v = find(activity, TextView.class, text);
        while (!(v.getParent() instanceof android.widget.GridLayout)) v = (View) v.getParent();
        return v;
    }
}
