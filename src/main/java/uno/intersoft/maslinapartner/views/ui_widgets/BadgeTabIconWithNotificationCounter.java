/*
 * Draws each tab as a custom FrameLayout holding an icon and a badge TextView. with(position)
 * returns a Builder seeded from the last builder built for that position; the caller changes some
 * properties, and build() applies the full state to the tab's view and records the builder in
 * builtTabs. The tab must already exist before build() has any effect.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import uno.intersoft.maslinapartner.R;

/**
 * TabLayout whose tabs show a tinted icon and an optional badge. A tab marked with hasBadge()
 * shows its badgeCount in the badge; other tabs show a plain dot. After setupWithViewPager,
 * with(position)...build() customises the tab at that position. Each builder starts from what was
 * last built for that position, so setting one property keeps the others.
 */
public class BadgeTabIconWithNotificationCounter extends TabLayout {

    /**
     * Maps each tab position to its last built Builder; only build() writes here, so a builder
     * that is never built leaves no trace.
     */
    private final SparseArray<Builder> builtTabs = new SparseArray<>();

    public BadgeTabIconWithNotificationCounter(Context context) {
        super(context);
    }

    public BadgeTabIconWithNotificationCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabIconWithNotificationCounter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Builder with(int position) {
        return new Builder(position, builtTabs.get(position));
    }

    public class Builder {

        private final int position;
        private int iconRes;
        private boolean hasIconColor;
        private int iconColor;
        private boolean badge;
        private boolean hasCounter;
        private int badgeCount;

        /**
         * Copying every field means with(0).badge(true).build() keeps an icon and colour set
         * earlier; with no earlier builder the fields keep Java defaults: icon 0, no tint, badge
         * hidden, no counter, count 0.
         */
        private Builder(int position, Builder last) {
            this.position = position;
            if (last != null) {
                iconRes = last.iconRes;
                hasIconColor = last.hasIconColor;
                iconColor = last.iconColor;
                badge = last.badge;
                hasCounter = last.hasCounter;
                badgeCount = last.badgeCount;
            }
        }

        public Builder icon(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder iconColor(@ColorInt int iconColor) {
            // A separate flag is needed because every int, including 0, is a valid colour; without
            // this call the icon stays untinted.
            this.hasIconColor = true;
            this.iconColor = iconColor;
            return this;
        }

        public Builder badge(boolean badge) {
            this.badge = badge;
            return this;
        }

        /**
         * Marks the tab's badge as a counter.
         */
        public Builder hasBadge() {
            this.hasCounter = true;
            return this;
        }

        public Builder badgeCount(int badgeCount) {
            this.badgeCount = badgeCount;
            return this;
        }

        public void build() {
            Tab tab = getTabAt(position);
            // Position out of range, or tabs not added yet: nothing is applied and builtTabs is
            // not updated, so this state is lost.
            if (tab == null) {
                return;
            }

            // The tab view is made once: child 0 is the icon, child 1 the badge.
            FrameLayout tabView = (FrameLayout) tab.getCustomView();
            if (tabView == null) {
                tabView = createTabView();
                tab.setCustomView(tabView);
            }

            // The whole state is applied, so the view always matches what with() starts from.
            ImageView imgIcon = (ImageView) tabView.getChildAt(0);
            // With iconRes 0 the image is cleared.
            imgIcon.setImageResource(iconRes);
            if (hasIconColor) {
                imgIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else {
                imgIcon.clearColorFilter();
            }

            TextView tvBadge = (TextView) tabView.getChildAt(1);
            // Converts the dot size from dp, e.g. 8 dp is 24 px at density 3.
            float density = getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) tvBadge.getLayoutParams();
            if (hasCounter) {
                tvBadge.setText(String.valueOf(badgeCount));
                badgeParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                badgeParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // The text is cleared so a previous count does not show inside the plain dot.
                tvBadge.setText("");
                badgeParams.width = (int) (8 * density);
                badgeParams.height = (int) (8 * density);
            }
            tvBadge.setLayoutParams(badgeParams);
            // Visibility depends only on badge, so a count of 0 is still shown when badge is true.
            tvBadge.setVisibility(badge ? View.VISIBLE : View.GONE);

            builtTabs.put(position, this);
        }
    }

    private FrameLayout createTabView() {
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by the display density, e.g. at density 2 the icon is
        // 48 px square with 20 px margins.
        int iconSize = (int) (24 * density);
        int margin = (int) (10 * density);

        FrameLayout tabView = new FrameLayout(getContext());

        ImageView imgIcon = new ImageView(getContext());
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
        iconParams.setMargins(margin, margin, margin, margin);
        tabView.addView(imgIcon, iconParams);

        GradientDrawable badgeShape = new GradientDrawable();
        badgeShape.setShape(GradientDrawable.RECTANGLE);
        // The 8 dp corner radius turns the 8 dp dot into a circle and the wider counter into a
        // pill.
        badgeShape.setCornerRadius(8 * density);
        badgeShape.setColor(ContextCompat.getColor(getContext(), R.color.colorBadgeFill));
        TextView tvBadge = new TextView(getContext());
        tvBadge.setBackground(badgeShape);
        tvBadge.setGravity(Gravity.CENTER);
        // Keeps a one-digit counter at least 16 dp wide.
        tvBadge.setMinWidth((int) (16 * density));
        tvBadge.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        tvBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvBadge.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        tvBadge.setVisibility(View.GONE);
        // Added second so it is child 1, which build() expects, and is drawn over the icon in the
        // top-end corner.
        tabView.addView(tvBadge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        return tabView;
    }
}
