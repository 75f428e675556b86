/*
 * Checks how the match and channel lists look on the stub's bundled data. It covers card contents
 * and their order, the channel sort order, what refresh reloads, and how channel logos load or
 * fall back to the bundled image. Each test launches through Tv, which waits until the first list
 * has loaded.
 */
package dev.evrerix.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Before
    public void stub() throws Exception {
        Tv.startStub();
    }

    @Test
    public void todaysMatchesShowAsCards() {
        MainActivity activity = Tv.launch();
        // The counts, names and labels asserted here come from the files in stubs/data, so editing
        // those files means updating these lists.
        assertTrue(Tv.texts(activity).contains("3 مباراة"));
        // Tv.texts lists visible texts in drawing order, so this pins the card layout: league, one
        // team, the score as three texts, time, the other team, then the watch label.
        assertEquals(List.of("الدوري الممتاز", "النجوم", "1", ":", "2", "21:00", "الصقور", "▶ مشاهدة المباراة"),
                Tv.texts(Tv.card(activity, "الدوري الممتاز")));
        // This card's first text is the fixed label asserted here, in the slot where the first
        // card shows its league.
        assertEquals("مباراة اليوم", Tv.texts(Tv.card(activity, "الأسود")).get(0));

        // This match has no stream. Clicking it must mark the card, raise a toast and open no
        // player.
        Tv.card(activity, "كأس البطولة").performClick();
        assertTrue(Tv.texts(Tv.card(activity, "كأس البطولة")).contains("البث غير متوفر"));
        assertEquals("البث غير متوفر لهذه المباراة", ShadowToast.getTextOfLatestToast());
        assertEquals(null, Tv.player(activity));

        Tv.card(activity, "الدوري الممتاز").performClick();
        // The player title joins the two teams in the opposite order to the card's drawing order.
        assertTrue(Tv.texts(activity).contains("الصقور × النجوم"));
    }

    @Test
    public void channelsShowSortedByArabicName() {
        MainActivity activity = Tv.launch();
        Tv.click(activity, "القنوات الرياضية");
        assertTrue(Tv.texts(activity).contains("4 قناة"));
        GridLayout grid = Tv.find(activity, GridLayout.class, null);
        List<String> names = new ArrayList<>();
        // Index 1 is the channel name, because each channel card draws its category first, as the
        // last assertion shows.
        for (int i = 0; i < grid.getChildCount(); i++) names.add(Tv.texts(grid.getChildAt(i)).get(1));
        assertEquals(List.of("أبطال الرياضة", "الدوري مباشر", "رياضة بلس", "قناة الملاعب"), names);
        assertEquals(List.of("كرة القدم", "قناة الملاعب", "●  مباشر"), Tv.texts(Tv.card(activity, "قناة الملاعب")));
    }

    @Test
    public void refreshReloadsTheSelectedTab() throws Exception {
        MainActivity activity = Tv.launch();
        Tv.click(activity, "القنوات الرياضية");
        // The file is rewritten after the tab has loaded, so only a new request can show the new
        // count and name.
        Tv.write("channels.json", "[{\"id\":\"malaeb\",\"name\":\"قناة جديدة\",\"category\":\"أخبار\",\"logo\":\"\"}]");
        Tv.click(activity, "↻ تحديث");
        assertTrue(Tv.texts(activity).contains("1 قناة"));
        assertTrue(Tv.texts(activity).contains("قناة جديدة"));
        // Refresh must leave the channels tab selected.
        assertTrue(Tv.find(activity, TextView.class, "القنوات الرياضية").isSelected());
    }

    @Test
    public void logosLandOrFallBackToTheBundledOne() {
        MainActivity activity = Tv.launch();
        Tv.click(activity, "القنوات الرياضية");
        ImageView downloaded = logo(activity, "قناة الملاعب");
        ImageView failing = logo(activity, "رياضة بلس");
        // Logos arrive asynchronously, so the clock is advanced until both images have a drawable.
        Tv.settle(() -> downloaded.getDrawable() != null && failing.getDrawable() != null);
        // A BitmapDrawable here means the logo was downloaded, and its bitmap must be 64 pixels
        // wide.
        assertEquals(64, ((BitmapDrawable) downloaded.getDrawable()).getBitmap().getWidth());
        // A logo that fails to load falls back to the bundled evrerix_sports_logo resource, and
        // the third card must show that resource too.
        assertEquals(R.drawable.evrerix_sports_logo, shadowOf(failing.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.evrerix_sports_logo,
                shadowOf(logo(activity, "الدوري مباشر").getDrawable()).getCreatedFromResId());
    }

    /**
     * Returns the first visible ImageView inside the card that shows the given text.
     */
    private static ImageView logo(MainActivity activity, String card) {
        return Tv.find(Tv.card(activity, card), ImageView.class, null);
    }
}
