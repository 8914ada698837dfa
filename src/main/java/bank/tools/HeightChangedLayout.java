/*
 * Relays height changes of a RelativeLayout to a registered listener, each call made on a newly
 * started thread rather than the UI thread.
 */
package bank.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HeightChangedLayout extends RelativeLayout {
    private SizeChangedListener listener;

    public HeightChangedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightChangedLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new thread per size change, so the listener must not touch views directly, and calls
        // for quick successive changes may arrive out of order; on first layout oldh is 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the thread runs, so one set or cleared after the size
                // change but before then is the one that applies.
                if (listener != null) {
                    listener.onHeightChanged(h, oldh);
                }
            }
        }).start();
    }

    public void setLayoutSizeChangedListener(SizeChangedListener listener) {
        this.listener = listener;
    }

    public interface SizeChangedListener {
        void onHeightChanged(int height, int oldHeight);
    }
}
