/*
 * Passes each scroll change of this horizontal scroll view on to one listener set from outside,
 * after the base class has handled it, so another view can follow the same offset. Only one
 * listener is held at a time: setting a new one replaces the old one, and setting null stops the
 * forwarding.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scroll changes, so the programme grid can scroll its rows
 * along with the timeline.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Receives the new and the old left and top scroll offsets in pixels, in the order the view
     * reports them.
     */
    public interface MyScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private MyScrollViewListener myScrollViewListener;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyScrollViewListener(MyScrollViewListener myScrollViewListener) {
        this.myScrollViewListener = myScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (myScrollViewListener != null) {
            myScrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
