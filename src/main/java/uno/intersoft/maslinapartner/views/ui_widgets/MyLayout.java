/*
 * A RelativeLayout that adds no behaviour of its own; its three constructors pass straight to the
 * parent's.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the login screen.
 */
public class MyLayout extends RelativeLayout {

    public MyLayout(Context context) {
        super(context);
    }

    public MyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
