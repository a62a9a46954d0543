/*
 * Turns a marker's touch, key, focus and draw events into Listener calls and leaves all
 * positioning to the listener. Touch down and move report screen X, and up ends the drag. D-pad
 * left and right nudge by a growing pixel count, centre or enter taps, and any key release reports
 * onMarkersReleased. Gaining focus reports onMarkerTouchUp, and each draw reports onMarkersIdle.
 */
package com.oblabex.makers.ringtones;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * One end of the editor's selection. Touch drags it, and when focused the D-pad nudges it; the
 * activity moves it and works out the selection.
 */
public class MarkerView extends ImageView {

    public interface Listener {
        void onMarkerStartDrag(MarkerView marker, float x);

        void onMarkerMove(MarkerView marker, float x);

        void onMarkerDragEnd(MarkerView marker);

        void onMarkerNudgeLeft(MarkerView marker, int pixels);

        void onMarkerNudgeRight(MarkerView marker, int pixels);

        void onMarkersReleased();

        void onMarkerTap(MarkerView marker);

        void onMarkersIdle();

        void onMarkerTouchUp(MarkerView marker);
    }

    private Listener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so the D-pad can move focus onto the marker and its key handlers run.
        setFocusable(true);
    }

    /**
     * Must be set before the view gets any touch, key, focus or draw event, since no handler
     * checks for null.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen X does not shift when the listener moves this view under the finger.
                listener.onMarkerStartDrag(this, event.getRawX());
                requestFocus();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerDragEnd(this);
                break;
        }
        // Every touch event is consumed; a view that declined ACTION_DOWN would get no move or up
        // for that gesture.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            listener.onMarkerTouchUp(this);
        }
    }

    /** Each repeat of a held key moves one pixel further than the last. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 on the first press gives 1 pixel; the fourth event of a held key, repeat
        // count 3, gives 4.
        int pixels = 1 + event.getRepeatCount();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.onMarkerNudgeLeft(this, pixels);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onMarkerNudgeRight(this, pixels);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                listener.onMarkerTap(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        listener.onMarkersReleased();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        listener.onMarkersIdle();
    }
}
