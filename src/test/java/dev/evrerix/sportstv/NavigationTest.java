/*
 * Checks D-pad focus on the match grid. The first card takes focus and is scaled up, and focus
 * moves right to the next card while the first shrinks back. Up from the grid must then reach one
 * of the three header buttons.
 */
package dev.evrerix.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void stub() throws Exception {
        Tv.startStub();
    }

    @Test
    public void dpadMovesFocusBetweenCardsAndUpToTheHeader() {
        MainActivity activity = Tv.launch();
        GridLayout grid = Tv.find(activity, GridLayout.class, null);
        // 300 ms of clock lets initial focus settle and the scale animation finish, so the focused
        // card must reach 1.045 within 0.001.
        Tv.step(300);
        assertSame(grid.getChildAt(0), Tv.focused(activity));
        assertEquals(1.045f, grid.getChildAt(0).getScaleX(), 0.001f);

        Tv.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Tv.step(300);
        assertSame(grid.getChildAt(1), Tv.focused(activity));
        assertEquals(1f, grid.getChildAt(0).getScaleX(), 0.001f);

        Tv.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        View focused = Tv.focused(activity);
        assertTrue(focused instanceof TextView);
        // Any of the three header buttons passes.
        assertTrue(List.of("المباريات", "القنوات الرياضية", "↻ تحديث").contains(((TextView) focused).getText().toString()));
    }
}
