/*
 * Checks that building a tab again with only a badge flag keeps the icon and colour set by an
 * earlier build. A two-page ViewPager with a bare adapter gives the BadgeTabIconLayout two tabs.
 * Tab 1 is built first with an icon, a hidden badge and a red colour, then rebuilt with the badge
 * shown. The asserts read the tab's FrameLayout with child 0 as the icon and child 1 as the badge.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uno.intersoft.maslinapartner.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BadgeTabTest {

    @Test
    public void badgeOnlyBuilderKeepsIconAndColour() {
        // Wraps the application in AppTheme so the tab layout's theme attributes resolve when it
        // is built outside an activity.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        BadgeTabIconLayout tabLayout = new BadgeTabIconLayout(context);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.with(1).icon(R.drawable.ic_double_message_gray).badge(false).iconColor(Color.RED).build();
        tabLayout.with(1).badge(true).build();

        FrameLayout tabView = (FrameLayout) tabLayout.getTabAt(1).getCustomView();
        ImageView imgIcon = (ImageView) tabView.getChildAt(0);
        assertEquals(R.drawable.ic_double_message_gray, shadowOf(imgIcon.getDrawable()).getCreatedFromResId());
        // `PorterDuffColorFilter` equality compares colour and mode, so this proves the red SRC_IN
        // tint survived the second build.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), imgIcon.getColorFilter());
        assertEquals(View.VISIBLE, tabView.getChildAt(1).getVisibility());
    }
}
