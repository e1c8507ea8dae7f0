/*
 * Animates a fill that starts as a circle at a screen point and ends as a full-view rectangle,
 * with the state field choosing which shape onDraw paints. startFromLocation turns the screen
 * point into view coordinates and reports the start. It then grows currentRadius from 0 to the
 * distance of the farthest corner over 400 ms, speeding up as it goes. When that animation ends,
 * the state becomes finished and the rectangle takes over. setToFinishedFrame jumps straight to
 * that end, and the colour setters only change the paint and redraw.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.ColorInt;

/**
 * Fills itself with a circle growing from a tapped screen point until it covers the view. The
 * listener hears 1 when the fill starts and 2 when the view is covered (also from
 * setToFinishedFrame). Drawing happens over the view's background, so with a transparent fill
 * the background colour shows.
 */
public class RevealBackgroundView extends View {

    /**
     * Only the finished state is public, so listeners can compare against it; the other two values
     * reach them only as plain ints.
     */
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    private static final int FILL_TIME = 400;

    /**
     * Before any start, onDraw draws a circle of radius 0 at the origin, so nothing shows.
     */
    private int state = STATE_NOT_STARTED;

    private Paint fillPaint;
    private float currentRadius;
    private float startLocationX;
    private float startLocationY;

    private OnStateChangeListener onStateChangeListener;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    public RevealBackgroundView(Context context) {
        this(context, null);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setFillPaintColor(@ColorInt int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFillPaintColorToTransparent() {
        fillPaint.setColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * @param tapLocationOnScreen {x, y} in screen coordinates, as from getLocationOnScreen.
     */
    public void startFromLocation(int[] tapLocationOnScreen) {
        // The listener hears the start before the start point and radius are set, and before the
        // first frame.
        changeState(STATE_FILL_STARTED);

        int[] viewLocation = new int[2];
        getLocationOnScreen(viewLocation);
        startLocationX = tapLocationOnScreen[0] - viewLocation[0];
        // Subtracting the view's own screen position gives view coordinates. A view at screen (0,
        // 100) tapped at (200, 300) starts at (200, 200).
        startLocationY = tapLocationOnScreen[1] - viewLocation[1];

        // The radius that reaches the farthest corner from the start point.
        float dx = Math.max(startLocationX, getWidth() - startLocationX);
        float dy = Math.max(startLocationY, getHeight() - startLocationY);
        // Needs the view laid out, since it uses getWidth and getHeight. For a 400×800 view
        // started at (100, 200): dx = max(100, 300) = 300, dy = max(200, 600) = 600, radius ≈
        // 670.8.
        float maxRadius = (float) Math.hypot(dx, dy);

        ValueAnimator revealAnimator = ValueAnimator.ofFloat(0f, maxRadius);
        revealAnimator.setDuration(FILL_TIME);
        // Accelerating: the circle grows slowly at first and fastest near the corners.
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator is not kept, so nothing here can cancel it; it always runs the full
                // 400 ms before this fires.
                changeState(STATE_FINISHED);
            }
        });
        revealAnimator.start();
    }

    public void setToFinishedFrame() {
        // Touches no animator. A reveal still running keeps updating the radius and reports state
        // 2 once more when it ends.
        changeState(STATE_FINISHED);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle covers the view whatever the last radius was, which also holds after
        // setToFinishedFrame when the radius may still be 0.
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else {
            canvas.drawCircle(startLocationX, startLocationY, currentRadius, fillPaint);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    private void changeState(int state) {
        // Stored before the listener is called, so a listener that reads back or redraws sees the
        // new state; with no listener set, the change is silent.
        this.state = state;
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }
}
