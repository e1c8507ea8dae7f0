/*
 * Draws a spinner whose sizes are worked out again on every draw from the view's current width and
 * height. Its rotation comes from the single fraction mAnimatedValue, which a repeating animator
 * sweeps from 0 to 1 once a second. Each frame stores the fraction and invalidates the view, and
 * onDraw then turns the outer arc one way and the inner arc the other way by the same angle.
 * stopAnim resets the fraction to zero, so a stopped spinner shows both arcs at their starting
 * angle.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator: a faint ring with two arcs turning in opposite directions. The callers fade
 * it and toggle its visibility themselves; startAnim and stopAnim only run the rotation.
 */
public class LVCircle extends View {

    private Paint mPaint;
    private RectF mOuterRect = new RectF();
    private RectF mInnerRect = new RectF();
    /**
     * Fraction of a full turn, in the range 0 to 1, shared by both arcs.
     */
    private float mAnimatedValue = 0f;
    private ValueAnimator mValueAnimator;

    public LVCircle(Context context) {
        this(context, null);
    }

    public LVCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set and must return a value that does not depend on them.
        mPaint.setColor(getCircleColor());
    }

    /**
     * The colour of the circles; the dark variant overrides it.
     */
    protected int getCircleColor() {
        return Color.WHITE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the shorter side, so the rings stay round inside a non-square view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 16f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the path, so subtracting a whole stroke leaves half a stroke of
        // margin. For a 160×200 view: size 160, stroke 10, outer radius 70, inner radius 42.
        float outerRadius = size / 2f - stroke;
        float innerRadius = outerRadius * 0.6f;

        mPaint.setStrokeWidth(stroke);
        mOuterRect.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
        mInnerRect.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);

        // The paint is shared, so the faint track is drawn at alpha 60 and full alpha is restored
        // before the arcs.
        mPaint.setAlpha(60);
        canvas.drawCircle(cx, cy, outerRadius, mPaint);

        mPaint.setAlpha(255);
        // At fraction 0.25 the outer arc starts at 90° and the inner arc at −90°, and each sweeps
        // 100°.
        canvas.drawArc(mOuterRect, 360f * mAnimatedValue, 100f, false, mPaint);
        canvas.drawArc(mInnerRect, -360f * mAnimatedValue, 100f, false, mPaint);
    }

    public void startAnim() {
        // Cancels any earlier animator first, so repeated starts never leave two animators writing
        // the fraction.
        stopAnim();
        mValueAnimator = ValueAnimator.ofFloat(0f, 1f);
        mValueAnimator.setDuration(1000);
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.start();
    }

    public void stopAnim() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
            // Zeroed only when an animator existed; calling stopAnim when nothing runs does
            // nothing.
            mAnimatedValue = 0f;
            invalidate();
        }
    }
}
