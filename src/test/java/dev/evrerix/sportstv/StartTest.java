/*
 * Checks the launch setup. The leanback launcher intent must resolve to MainActivity with the app
 * theme, label and TV banner. The started screen must take the cairo font from the theme, show the
 * bundled logo in a right-to-left container, select the matches tab and make refresh focusable.
 */
package dev.evrerix.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void stub() throws Exception {
        Tv.startStub();
    }

    @Test
    public void launcherOpensMainActivityWithItsHeader() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // setPackage limits resolution to this app's package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage("dev.evrerix.sportstv");
        ActivityInfo info = pm.resolveActivity(launch, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        assertEquals("EvreRix Sports TV", info.applicationInfo.loadLabel(pm).toString());
        assertEquals(R.drawable.tv_banner, info.applicationInfo.banner);

        // Built directly rather than through Tv.start, so the header is checked right after setup
        // without waiting for a list load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TypedArray font = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.fontFamily});
        assertEquals(R.font.cairo, font.getResourceId(0, 0));
        // A TypedArray from obtainStyledAttributes must be recycled once read.
        font.recycle();
        // The first visible ImageView on screen is taken as the header logo.
        ImageView logo = Tv.find(activity, ImageView.class, null);
        assertEquals(R.drawable.evrerix_sports_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The layout direction is read from the logo's parent container.
        assertEquals(View.LAYOUT_DIRECTION_RTL, ((View) logo.getParent()).getLayoutDirection());
        assertTrue(Tv.find(activity, TextView.class, "المباريات").isSelected());
        assertFalse(Tv.find(activity, TextView.class, "القنوات الرياضية").isSelected());
        assertTrue(Tv.find(activity, TextView.class, "↻ تحديث").isFocusable());
    }
}
