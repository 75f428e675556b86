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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainActivityWithItsHeader() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage("dev.evrerix.sportstv");
        ActivityInfo info = pm.resolveActivity(launch, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        assertEquals("EvreRix Sports TV", info.applicationInfo.loadLabel(pm).toString());
        assertEquals(R.drawable.tv_banner, info.applicationInfo.banner);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TypedArray font = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.fontFamily});
        assertEquals(R.font.cairo, font.getResourceId(0, 0));
        font.recycle();
        View content = activity.findViewById(android.R.id.content);
        ImageView logo = find(content, ImageView.class, null);
        assertEquals(R.drawable.evrerix_sports_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(find(content, TextView.class, "المباريات").isSelected());
        assertFalse(find(content, TextView.class, "القنوات الرياضية").isSelected());
        assertTrue(find(content, TextView.class, "↻ تحديث").isFocusable());
    }

    /** The first view of the given type in the tree, and for a TextView the one showing text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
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
}
