package uno.intersoft.maslinapartner.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageSwitcher;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a drawable resource with a colour resource and sets it on an ImageSwitcher:
 * withContext(ctx).withColor(R.color.x).withDrawable(R.drawable.y).tint().applyTo(imageSwitcher).
 * setImageDrawable lets the switcher run its in/out animations.
 */
public class DrawableHelperImageSwitcher {

    private Context mContext;
    private int mColor;
    private Drawable mDrawable;

    private DrawableHelperImageSwitcher(Context context) {
        mContext = context;
    }

    public static DrawableHelperImageSwitcher withContext(Context context) {
        return new DrawableHelperImageSwitcher(context);
    }

    public DrawableHelperImageSwitcher withColor(@ColorRes int colorRes) {
        mColor = ContextCompat.getColor(mContext, colorRes);
        return this;
    }

    public DrawableHelperImageSwitcher withDrawable(@DrawableRes int drawableRes) {
        mDrawable = ContextCompat.getDrawable(mContext, drawableRes);
        return this;
    }

    /**
     * Mutates the drawable first, so other users of the same resource keep their colour.
     */
    public DrawableHelperImageSwitcher tint() {
        mDrawable = DrawableCompat.wrap(mDrawable.mutate());
        DrawableCompat.setTint(mDrawable, mColor);
        return this;
    }

    public void applyTo(ImageSwitcher imageSwitcher) {
        imageSwitcher.setImageDrawable(mDrawable);
    }
}
