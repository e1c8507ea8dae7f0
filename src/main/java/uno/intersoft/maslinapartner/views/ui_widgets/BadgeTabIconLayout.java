package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import uno.intersoft.maslinapartner.R;

/**
 * TabLayout whose tabs show a tinted icon and an optional badge dot. After setupWithViewPager,
 * with(position)...build() customises the tab at that position. Each builder starts from what was
 * last built for that position, so setting one property keeps the others.
 */
public class BadgeTabIconLayout extends TabLayout {

    private final SparseArray<Builder> builtTabs = new SparseArray<>();

    public BadgeTabIconLayout(Context context) {
        super(context);
    }

    public BadgeTabIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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

        private Builder(int position, Builder last) {
            this.position = position;
            if (last != null) {
                iconRes = last.iconRes;
                hasIconColor = last.hasIconColor;
                iconColor = last.iconColor;
                badge = last.badge;
            }
        }

        public Builder icon(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder iconColor(@ColorInt int iconColor) {
            this.hasIconColor = true;
            this.iconColor = iconColor;
            return this;
        }

        public Builder badge(boolean badge) {
            this.badge = badge;
            return this;
        }

        public void build() {
            Tab tab = getTabAt(position);
            if (tab == null) {
                return;
            }

            // The tab view is made once: child 0 is the icon, child 1 the badge dot.
            FrameLayout tabView = (FrameLayout) tab.getCustomView();
            if (tabView == null) {
                tabView = createTabView();
                tab.setCustomView(tabView);
            }

            // The whole state is applied, so the view always matches what with() starts from.
            ImageView imgIcon = (ImageView) tabView.getChildAt(0);
            imgIcon.setImageResource(iconRes);
            if (hasIconColor) {
                imgIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else {
                imgIcon.clearColorFilter();
            }

            tabView.getChildAt(1).setVisibility(badge ? View.VISIBLE : View.GONE);

            builtTabs.put(position, this);
        }
    }

    private FrameLayout createTabView() {
        float density = getResources().getDisplayMetrics().density;
        int iconSize = (int) (24 * density);
        int dotSize = (int) (8 * density);

        FrameLayout tabView = new FrameLayout(getContext());

        ImageView imgIcon = new ImageView(getContext());
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
        iconParams.setMargins(dotSize, dotSize, dotSize, dotSize);
        tabView.addView(imgIcon, iconParams);

        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(ContextCompat.getColor(getContext(), R.color.colorBadgeFill));
        View vBadge = new View(getContext());
        vBadge.setBackground(dotShape);
        vBadge.setVisibility(View.GONE);
        tabView.addView(vBadge, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END));

        return tabView;
    }
}
