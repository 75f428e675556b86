package dev.evrerix.sportstv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the test command leaves it out): starts the stub on -Ddata (stubs/data unless given),
 * opens MainActivity from the launcher on a 1920x1080 television screen, presses the remote keys named in -Dkeys
 * (comma-separated, such as DPAD_RIGHT, DPAD_CENTER, BACK, MEDIA_PLAY_PAUSE, MENU), prints the screen as text
 * after start-up and after each key, writes a PNG of the last screen and stops the stub.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        Tv.source = Paths.get(System.getProperty("data", "stubs/data"));
        Tv.startStub();
        try {
            MainActivity activity = Tv.launch();
            settle(activity);
            print("start", activity);
            for (String key : System.getProperty("keys", "").split(",")) {
                if (key.isBlank()) continue;
                Tv.press(activity, KeyEvent.class.getField("KEYCODE_" + key.trim()).getInt(null));
                settle(activity);
                print(key.trim(), activity);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + png.getAbsolutePath());
        } finally {
            Tv.stopStub();
        }
    }

    /** Advances the clock until no load, player fetch or server switch is under way: 300 ms at least, 3 s at most. */
    private static void settle(MainActivity activity) {
        for (int i = 0; i < 300 && (i < 30 || Tv.texts(activity).stream()
                .anyMatch(t -> t.startsWith("جاري") || t.contains("نجرب"))); i++) {
            Tv.step(10);
        }
    }

    private static void print(String title, MainActivity activity) {
        System.out.println("== " + title);
        print(Tv.content(activity), Tv.focused(activity));
        Player player = Tv.player(activity);
        if (player != null) {
            String[] states = {"", "idle", "buffering", "ready", "ended"};
            System.out.println("player: " + states[player.getPlaybackState()] + (player.isPlaying() ? ", playing" : "")
                    + (player.getPlayerError() != null ? ", error " + player.getPlayerError().getErrorCodeName() : ""));
        }
    }

    /** One line a text, a card's texts on one line, "> " before the focused view. */
    private static void print(View view, View focused) {
        if (view.getVisibility() != View.VISIBLE) return;
        String mark = view == focused ? "> " : "  ";
        if (view.getParent() instanceof GridLayout && view instanceof ViewGroup) {
            System.out.println(mark + "[" + String.join(" | ", Tv.texts(view)) + "]");
            return;
        }
        if (view instanceof TextView) System.out.println(mark + ((TextView) view).getText());
        else if (view == focused) System.out.println(mark + "(" + view.getClass().getSimpleName() + ")");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), focused);
        }
    }
}
