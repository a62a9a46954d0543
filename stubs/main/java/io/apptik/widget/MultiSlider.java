// Stands in for the third-party slider io.apptik.widget.MultiSlider, with the members the quick
// editor calls: three thumbs on a 0..max scale, each with a value, a thumb drawable, a
// thumb offset and the drawable of the range up to it (from the thumb before it, or from 0).
// As in the library, a thumb's value stays between its neighbours' values and 0..max, and every
// value set (by a drag or by the code) is reported to the value listener. Invisible thumbs are
// not drawn and cannot be dragged.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private int value;
        private Drawable thumb;
        private Drawable range;
        private int offset;
        private boolean invisible;

        public Thumb setValue(int value) {
            setThumbValue(this, value);
            return this;
        }

        public int getValue() {
            return value;
        }

        /** Sets the thumb offset: how far the drawable reaches left of the thumb's point. */
        public Thumb setThumbOffset(int offset) {
            this.offset = offset;
            invalidate();
            return this;
        }

        /** Makes the thumb invisible (true) or visible. */
        public Thumb setInvisibleThumb(boolean invisible) {
            this.invisible = invisible;
            invalidate();
            return this;
        }

        public Thumb setThumb(Drawable thumb) {
            this.thumb = thumb;
            invalidate();
            return this;
        }

        /** Sets the drawable of the range that ends at this thumb. */
        public Thumb setRange(Drawable range) {
            this.range = range;
            invalidate();
            return this;
        }
    }

    private final Thumb[] thumbs = new Thumb[3];
    private int max = 100;
    private Drawable track;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;
    private Thumb dragging;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < thumbs.length; i++) {
            thumbs[i] = new Thumb();
            thumbs[i].value = max * i / (thumbs.length - 1);
        }
    }

    public void setMax(int max) {
        this.max = max;
        for (Thumb thumb : thumbs) {
            if (thumb.value > max) {
                setThumbValue(thumb, max);
            }
        }
        invalidate();
    }

    public void setTrackDrawable(Drawable d) {
        track = d;
        invalidate();
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener l) {
        valueListener = l;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener l) {
        trackingListener = l;
    }

    private int indexOf(Thumb thumb) {
        for (int i = 0; i < thumbs.length; i++) {
            if (thumbs[i] == thumb) {
                return i;
            }
        }
        return -1;
    }

    private void setThumbValue(Thumb thumb, int value) {
        int i = indexOf(thumb);
        if (i + 1 < thumbs.length && value > thumbs[i + 1].value) {
            value = thumbs[i + 1].value;
        }
        if (i > 0 && value < thumbs[i - 1].value) {
            value = thumbs[i - 1].value;
        }
        thumb.value = Math.max(0, Math.min(max, value));
        if (valueListener != null) {
            valueListener.onValueChanged(this, thumb, i, thumb.value);
        }
        invalidate();
    }

    private int trackWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    /** The x of a value, from the view's left edge. */
    private int xOf(int value) {
        return getPaddingLeft() + (max > 0 ? value * trackWidth() / max : 0);
    }

    private int valueAt(float x) {
        return Math.round((x - getPaddingLeft()) * max / trackWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (Thumb thumb : thumbs) {
            if (thumb.thumb != null) {
                height = Math.max(height, thumb.thumb.getIntrinsicHeight());
            }
        }
        if (height <= 0) {
            height = Math.round(32 * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int middle = (top + bottom) / 2;
        int line = Math.max(2, (bottom - top) / 8);
        if (track != null) {
            track.setBounds(xOf(0), middle - line / 2, xOf(max), middle + line / 2);
            track.draw(canvas);
        }
        int from = xOf(0);
        for (Thumb thumb : thumbs) {
            int x = xOf(thumb.value);
            if (thumb.range != null) {
                thumb.range.setBounds(from, middle - line / 2, x, middle + line / 2);
                thumb.range.draw(canvas);
            }
            from = x;
        }
        for (Thumb thumb : thumbs) {
            if (thumb.invisible || thumb.thumb == null) {
                continue;
            }
            int x = xOf(thumb.value) - thumb.offset;
            int h = thumb.thumb.getIntrinsicHeight();
            int y = middle - h / 2;
            thumb.thumb.setBounds(x, y, x + thumb.thumb.getIntrinsicWidth(), y + h);
            thumb.thumb.draw(canvas);
        }
    }

    /**
     * A touch takes the nearest visible thumb (of thumbs at the same place, the last one when the
     * touch is right of it, else the first) and drags it to the touched value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = null;
                float best = Float.MAX_VALUE;
                for (Thumb thumb : thumbs) {
                    float distance = Math.abs(x - xOf(thumb.value));
                    if (!thumb.invisible && (distance < best
                            || (distance == best && x > xOf(thumb.value)))) {
                        best = distance;
                        dragging = thumb;
                    }
                }
                if (dragging == null) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, dragging, dragging.value);
                }
                setThumbValue(dragging, valueAt(x));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != null) {
                    setThumbValue(dragging, valueAt(x));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setThumbValue(dragging, valueAt(x));
                    }
                    if (trackingListener != null) {
                        trackingListener.onStopTrackingTouch(this, dragging, dragging.value);
                    }
                    dragging = null;
                }
                return true;
        }
        return false;
    }
}
