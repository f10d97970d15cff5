package jp.calbelix.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

// ドラッグ機能拡張WebView
public class MainWebView extends WebView implements View.OnTouchListener {
    PointF start = new PointF();
    int mode = NONE;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int DRAGGING_RIGHT = 2;
    static final int DRAGGING_LEFT = 3;
    static final String TAG = "MainWebView";

   public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

   public MainWebView(Context context) {
        super(context);
    }

    /**
     * Maps a horizontal swipe to a page script. A swipe more than 200 px right calls goPrev, and
     * one of more than 100 and up to 200 px calls cancelPrev; leftward swipes mirror this.
     * Exactly 100 px matches nothing. Only the first lift after ACTION_DOWN counts. Returning false
     * lets the WebView still handle the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        String func ="";

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            start.set(event.getX(), event.getY());
            Log.d(TAG, "mode=DRAG");
            mode = DRAG;
            break;

        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:

            // Distances are raw pixels from the ACTION_DOWN point. For example, down at x=50 and
            // up at x=300 gives 250, so goPrev runs.
            if (event.getX() - start.x > 200) {
                func = "javascript:goPrev()";
            } else if (event.getX() - start.x > 100 && event.getX() - start.x <= 200) {
                func = "javascript:cancelPrev()";
            } else if (event.getX() - start.x < -100 && event.getX() - start.x >= -200) {
                func = "javascript:cancelNext()";
            } else if (event.getX() - start.x < -200) {
                func = "javascript:goNext()";
            }

            if (mode == DRAG && !func.equals("")) {
                Log.d(TAG, func);
                loadUrl(func);
            }

            Log.d(TAG, "mode=NONE");
            mode = NONE;

            break;
        }

        return false;
    }

}
