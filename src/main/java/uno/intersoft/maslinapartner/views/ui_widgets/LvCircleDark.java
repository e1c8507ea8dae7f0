package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The loading indicator of LVCircle in a dark colour, for light backgrounds.
 */
public class LvCircleDark extends LVCircle {

    public LvCircleDark(Context context) {
        super(context);
    }

    public LvCircleDark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LvCircleDark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getCircleColor() {
        return 0xFF424242;
    }
}
