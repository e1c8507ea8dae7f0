/*
 * Paints a filled circle, and an optional ring, behind the TextView's text in onDraw. Both paints
 * start transparent, so nothing shows until setSolidColor or setStrokeColor is called; each setter
 * calls invalidate so the next frame redraws.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawn over a filled circle in the solid colour, with an optional outline. Used as the
 * chat-count badge and as the sender-initial avatar.
 */
public class CircularTextView extends AppCompatTextView {

    private Paint mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stored in pixels; 0 means no ring is drawn.
     */
    private float mStrokeWidth = 0f;

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the theme's TextView defaults that the two-argument super
        // constructor would apply.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mSolidPaint.setStyle(Paint.Style.FILL);
        mSolidPaint.setColor(Color.TRANSPARENT);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side, e.g. 40 by 30 px gives radius 15 centred at (20, 15).
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        canvas.drawCircle(cx, cy, radius - mStrokeWidth, mSolidPaint);
        if (mStrokeWidth > 0) {
            mStrokePaint.setStrokeWidth(mStrokeWidth);
            // A stroke is centred on its path, so radius minus half the width keeps the ring
            // inside the view, while the fill, shrunk by the whole width, sits inside the ring.
            canvas.drawCircle(cx, cy, radius - mStrokeWidth / 2f, mStrokePaint);
        }

        // Called last so the text is painted over the circle.
        super.onDraw(canvas);
    }

    /**
     * The width is in dp.
     */
    public void setStrokeWidth(int dp) {
        mStrokeWidth = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setStrokeColor(@ColorInt int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setSolidColor(@ColorInt int color) {
        mSolidPaint.setColor(color);
        invalidate();
    }
}
