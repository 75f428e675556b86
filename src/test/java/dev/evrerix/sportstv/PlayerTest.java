/*
 * Exercises the player opened from the channels tab against the stub's servers. It covers
 * first-server playback, fallback from failing servers, a late server reply for a channel already
 * closed, the remote-driven controls and server list, and pausing when the activity leaves the
 * foreground. Setup keeps the ActivityController, and each test begins on the loaded channels tab.
 */
package dev.evrerix.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import java.nio.file.Files;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Kept from setup so leavingTheAppPauses can move the activity through pause and stop.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void channels() throws Exception {
        Tv.startStub();
        controller = Tv.start();
        activity = controller.get();
        Tv.click(activity, "القنوات الرياضية");
    }

    @Test
    public void channelPlaysItsFirstServer() {
        Player player = Tv.watch(activity, "قناة الملاعب");
        assertTrue(player.isPlaying());
        assertTrue(Tv.texts(activity).contains("قناة الملاعب"));
        assertTrue(Tv.texts(activity).contains("السيرفرات (1)"));
        assertTrue(Tv.texts(activity).stream().noneMatch(t -> t.startsWith("جاري")));
    }

    @Test
    public void failingServerFallsBackToTheNext() {
        Tv.card(activity, "رياضة بلس").performClick();
        // Waits for the fallback message first, then for the final one, because this channel's
        // servers all fail in the stub data.
        Tv.settle(activity, "السيرفر الحالي لم يعمل، نجرب بديلاً");
        Tv.settle(activity, "تعذر تشغيل جميع السيرفرات");
        assertTrue(Tv.texts(activity).contains("تعذر تشغيل جميع السيرفرات"));
        Tv.press(activity, KeyEvent.KEYCODE_BACK);

        Player player = Tv.watch(activity, "الدوري مباشر");
        assertTrue(player.isPlaying());
        // The check mark and focus sit on the second server while the first entry is سيرفر مفقود,
        // so playback moved on past the first.
        Tv.find(activity, TextView.class, "السيرفرات (2)").performClick();
        assertTrue(Tv.texts(activity).contains("سيرفر مفقود"));
        assertTrue(Tv.find(activity, TextView.class, "✓ سيرفر 2").isFocused());
    }

    @Test
    public void channelOpenedWhileAnotherLoadsGetsOnlyItsOwnServers() throws Exception {
        // With dawri's servers file gone, that channel's play request fails. Any media its player
        // holds could then only come from the other channel.
        Files.delete(Tv.data.resolve("servers/dawri.json"));
        Tv.card(activity, "قناة الملاعب").performClick();
        // A raw ACTION_DOWN with no clock step closes the first player before its server reply has
        // been handled, so that reply can still arrive later.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Tv.card(activity, "الدوري مباشر").performClick();
        Player player = Tv.player(activity);
        Tv.settle(activity, "تعذر جلب سيرفرات القناة");
        // One more second of clock gives the first channel's reply time to land. The error must
        // stay and the player must hold no media item.
        for (int i = 0; i < 100; i++) Tv.step(10);
        assertTrue(Tv.texts(activity).contains("تعذر جلب سيرفرات القناة"));
        assertEquals(0, player.getMediaItemCount());
    }

    @Test
    public void remoteDrivesTheControls() {
        Player player = Tv.watch(activity, "أبطال الرياضة");
        Tv.find(activity, TextView.class, "إيقاف مؤقت").performClick();
        // The play state changes through the looper, so the clock is advanced until the change
        // shows.
        Tv.settle(() -> !player.isPlaying());
        assertTrue(Tv.texts(activity).contains("تشغيل"));
        Tv.press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Tv.settle(player::isPlaying);
        assertTrue(Tv.texts(activity).contains("إيقاف مؤقت"));

        Tv.find(activity, TextView.class, "ملء الشاشة").performClick();
        // Full screen must switch the PlayerView to zoom and relabel the button.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, Tv.find(activity, PlayerView.class, null).getResizeMode());
        assertTrue(Tv.texts(activity).contains("الوضع الطبيعي"));

        // Five seconds without a key hides the controls, and DPAD_DOWN then shows them again with
        // focus on the pause button.
        for (int i = 0; i < 50; i++) Tv.step(100);
        assertFalse(Tv.texts(activity).contains("↩ رجوع"));
        Tv.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Tv.find(activity, TextView.class, "إيقاف مؤقت").isFocused());

        Tv.find(activity, TextView.class, "السيرفرات (1)").performClick();
        // The current server carries a check mark and takes focus when the list opens. Choosing it
        // again closes the list and playback goes on.
        TextView current = Tv.find(activity, TextView.class, "✓ HD");
        assertTrue(current.isFocused());
        current.performClick();
        assertNull(Tv.find(activity, TextView.class, "سيرفرات البث"));
        Tv.settle(player::isPlaying);
        assertTrue(player.isPlaying());

        Tv.find(activity, TextView.class, "السيرفرات (1)").performClick();
        // The first BACK only closes the server list and returns focus to its button. The second
        // closes the player, and after one step focus is back on the card that opened it.
        Tv.press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(Tv.find(activity, TextView.class, "سيرفرات البث"));
        assertTrue(Tv.find(activity, TextView.class, "السيرفرات (1)").isFocused());
        Tv.press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(Tv.player(activity));
        Tv.step(100);
        assertTrue(Tv.card(activity, "أبطال الرياضة").isFocused());
    }

    @Test
    public void leavingTheAppPauses() {
        Player player = Tv.watch(activity, "قناة الملاعب");
        // Pausing and then stopping the activity must stop playback.
        controller.pause().stop();
        Tv.settle(() -> !player.isPlaying());
        assertFalse(player.isPlaying());
    }
}
