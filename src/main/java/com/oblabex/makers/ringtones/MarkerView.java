// SKELETON
package com.oblabex.makers.ringtones;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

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
    public MarkerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setListener(Listener listener) {}
}
