package com.oblabex.makers.ringtones;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SoundFile;

/**
 * Draws the loaded sound as one vertical line per pixel column, each as tall as the loudest
 * frame under that column. Positions are pixels at the current zoom level: zoom level z shows
 * BASE_DP_PER_SECOND * 2^(z - DEFAULT_ZOOM) dp per second, so each level up doubles the width.
 * The activity's selection, scroll offset and playhead are kept here as times, so that after a
 * zoom getStart, getEnd and getOffset give the same times in the new level's pixels.
 */
public class WaveformView extends View {

    public interface Listener {
        void onScrollStart(float x);

        void onScroll(float x);

        void onScrollEnd();

        void onFling(float velocityX);

        void onLayoutChanged();
    }

    private static final float BASE_DP_PER_SECOND = 20.0f;
    private static final int ZOOM_LEVELS = 9;
    private static final int DEFAULT_ZOOM = 4;

    private final Paint keptPaint = new Paint();
    private final Paint removedPaint = new Paint();
    private final Paint selectionPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;

    private Listener listener;
    private int[] frameGains;
    private int numFrames;
    private int minGain;
    private int maxGain;
    private double framesPerSecond;
    private float density;
    private int zoomLevel;
    private double startTime;
    private double endTime;
    private double offsetTime;
    private double playbackTime;
    private int colorMask;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDensity(getResources().getDisplayMetrics().density);
        keptPaint.setColor(0xFF29B6F6);
        removedPaint.setColor(0xFF9E9E9E);
        selectionPaint.setColor(0x3329B6F6);
        playbackPaint.setColor(0xFFFF5722);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                listener.onFling(velocityX);
                return true;
            }
        });
        reset();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        numFrames = soundFile.getNumFrames();
        frameGains = soundFile.getFrameGains();
        framesPerSecond = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
        minGain = Integer.MAX_VALUE;
        maxGain = 0;
        for (int i = 0; i < numFrames; i++) {
            minGain = Math.min(minGain, frameGains[i]);
            maxGain = Math.max(maxGain, frameGains[i]);
        }
        zoomLevel = DEFAULT_ZOOM;
        invalidate();
    }

    public void setDensity(float density) {
        this.density = density;
        playbackPaint.setStrokeWidth(2 * density);
    }

    /** Forgets the sound and the positions; the zoom goes back to its default level. */
    public void reset() {
        frameGains = null;
        numFrames = 0;
        zoomLevel = DEFAULT_ZOOM;
        startTime = 0;
        endTime = 0;
        offsetTime = 0;
        playbackTime = -1;
    }

    public boolean isReady() {
        return frameGains != null;
    }

    private double pixelsPerSecond() {
        return density * BASE_DP_PER_SECOND * Math.pow(2, zoomLevel - DEFAULT_ZOOM);
    }

    /** The whole sound's width in pixels at the current zoom. */
    public int getMaxPos() {
        return framesPerSecond > 0 ? secondsToPixel(numFrames / framesPerSecond) : 0;
    }

    public int msToPixel(int ms) {
        return secondsToPixel(ms / 1000.0);
    }

    public int secondsToPixel(double seconds) {
        return (int) Math.round(seconds * pixelsPerSecond());
    }

    public double pixelToSeconds(int pixels) {
        return pixels / pixelsPerSecond();
    }

    public int pixelToMs(int pixels) {
        return (int) Math.round(pixelToSeconds(pixels) * 1000.0);
    }

    public int secondsToFrame(double seconds) {
        return (int) Math.round(seconds * framesPerSecond);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int level) {
        zoomLevel = level;
        invalidate();
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_LEVELS - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            setZoomLevel(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            setZoomLevel(zoomLevel - 1);
        }
    }

    public int getStart() {
        return secondsToPixel(startTime);
    }

    public int getEnd() {
        return secondsToPixel(endTime);
    }

    public int getOffset() {
        return secondsToPixel(offsetTime);
    }

    /**
     * A position still on the pixel of its kept time keeps that time, so zooming out and back in
     * returns to the same pixels.
     */
    public void setParameters(int start, int end, int offset) {
        if (start != getStart()) {
            startTime = pixelToSeconds(start);
        }
        if (end != getEnd()) {
            endTime = pixelToSeconds(end);
        }
        if (offset != getOffset()) {
            offsetTime = pixelToSeconds(offset);
        }
    }

    /** The playhead's pixel, or -1 for none. */
    public void setPlayback(int pos) {
        playbackTime = pos < 0 ? -1 : pixelToSeconds(pos);
    }

    /** 0: the selection is kept and the rest removed; 1: the selection is removed. */
    public void setColorMask(int mode) {
        colorMask = mode;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling takes the place of the scroll's end, so it is not also read as a tap.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onScrollStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onScroll(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onScrollEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isReady()) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int centre = height / 2;
            double framesPerPixel = framesPerSecond / pixelsPerSecond();
            int start = getStart();
            int end = getEnd();
            int offset = getOffset();
            int columns = Math.min(width, getMaxPos() - offset);
            for (int x = 0; x < columns; x++) {
                int pos = offset + x;
                boolean inSelection = pos >= start && pos < end;
                // Lines run through the middle of their pixel column.
                float column = x + 0.5f;
                if (inSelection) {
                    canvas.drawLine(column, 0, column, height, selectionPaint);
                }
                int first = (int) (pos * framesPerPixel);
                int last = Math.min(numFrames, Math.max(first + 1, (int) ((pos + 1) * framesPerPixel)));
                int gain = minGain;
                for (int frame = first; frame < last; frame++) {
                    gain = Math.max(gain, frameGains[frame]);
                }
                // The quietest frame of the file is one pixel high, the loudest fills the height.
                int half = (gain - minGain + 1) * (centre - 1) / (maxGain - minGain + 1);
                boolean kept = inSelection == (colorMask == 0);
                canvas.drawLine(column, centre - half, column, centre + half + 1, kept ? keptPaint : removedPaint);
            }
            int playback = playbackTime < 0 ? -1 : secondsToPixel(playbackTime);
            if (playback >= offset && playback < offset + width) {
                canvas.drawLine(playback - offset + 0.5f, 0, playback - offset + 0.5f, height, playbackPaint);
            }
        }
        listener.onLayoutChanged();
    }
}
