// SKELETON
package io.apptik.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MultiSlider extends View {
    public MultiSlider(Context context, AttributeSet attrs) { super(context, attrs); }
    public interface a { void a(MultiSlider multiSlider, c thumb, int thumbIndex, int value); }
    public interface b { void a(MultiSlider multiSlider, c thumb, int value); void b(MultiSlider multiSlider, c thumb, int value); }
    public class c {
        public c c(int value) { return this; }
        public int h() { return 0; }
        public c d(int offset) { return this; }
        public c a(boolean invisible) { return this; }
        public c b(Drawable thumb) { return this; }
        public c a(Drawable range) { return this; }
    }
    public void setMax(int max) {}
    public void setTrackDrawable(Drawable d) {}
    public c a(int index) { return new c(); }
    public void setOnThumbValueChangeListener(a l) {}
    public void setOnTrackingChangeListener(b l) {}
}
