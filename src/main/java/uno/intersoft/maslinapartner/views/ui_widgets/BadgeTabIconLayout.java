package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TabLayout whose tabs show a tinted icon and an optional badge dot. After setupWithViewPager,
 * with(position)...build() customises the tab at that position; the builder is the one of
 * BadgeTabIconWithNotificationCounter, whose tabs show a plain dot unless marked with hasBadge().
 */
public class BadgeTabIconLayout extends BadgeTabIconWithNotificationCounter {

    public BadgeTabIconLayout(Context context) {
        super(context);
    }

    public BadgeTabIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
