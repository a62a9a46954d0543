// SKELETON
package com.oblabex.makers.ringtones;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import unnamed.SoundFile;

public class WaveformView extends View {
    public interface Listener {
        void onScrollStart(float x);
        void onScroll(float x);
        void onScrollEnd();
        void onFling(float velocity);
        void onLayoutChanged();
    }
    public WaveformView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setListener(Listener listener) {}
    public void setSoundFile(SoundFile soundFile) {}
    public void setDensity(float density) {}
    public void reset() {}
    public boolean isReady() { return false; }
    public int getMaxPos() { return 0; }
    public int getZoomLevel() { return 0; }
    public void setZoomLevel(int level) {}
    public boolean canZoomIn() { return false; }
    public boolean canZoomOut() { return false; }
    public void zoomIn() {}
    public void zoomOut() {}
    public int getStart() { return 0; }
    public int getEnd() { return 0; }
    public int getOffset() { return 0; }
    public int msToPixel(int ms) { return 0; }
    public int secondsToPixel(double seconds) { return 0; }
    public double pixelToSeconds(int pixels) { return 0; }
    public int pixelToMs(int pixels) { return 0; }
    public int secondsToFrame(double seconds) { return 0; }
    public void setParameters(int start, int end, int offset) {}
    public void setPlayback(int pos) {}
    public void setColorMask(int mode) {}
}
