// Stand-in for cardview-v7's android.support.v7.widget.CardView (the library is not served).
// The code only inflates it as a layout root and uses View members on it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
