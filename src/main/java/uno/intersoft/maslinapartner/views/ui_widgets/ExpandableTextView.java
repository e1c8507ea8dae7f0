/*
 * Keeps a text view clamped to two lines with an end ellipsis, and each toggle call flips between
 * that clamp and no line limit; isExpanded reports which mode is current. The ellipsis is set only
 * once, in the constructor, so collapsing again truncates the text without any further setup.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shows COLLAPSED_LINES lines (ellipsized) until toggle() expands it to full length.
 */
public class ExpandableTextView extends AppCompatTextView {

    private static final int COLLAPSED_LINES = 2;

    /**
     * Starts false to match the two-line limit the constructor applies.
     */
    private boolean mExpanded = false;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(COLLAPSED_LINES);
    }

    public void toggle() {
        mExpanded = !mExpanded;
        // Integer.MAX_VALUE removes the line cap in practice, so the full text shows.
        setMaxLines(mExpanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }

    public boolean isExpanded() {
        return mExpanded;
    }
}
