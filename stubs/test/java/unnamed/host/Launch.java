// Stands in for the device's launcher on the Robolectric host: starts MainActivity, follows it to
// the activity it opens (ControlActivity), waits for the lists' background loads, reads what each
// tab's ListView holds, switches tabs by clicking them, and saves the screen as a PNG.
package unnamed.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.oblabex.makers.ringtones.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;

public final class Launch {
    private Launch() {
    }

    /** Starts the launcher and returns the started main screen once its lists are loaded. */
    public static Activity start() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity screen;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        waitForLists(screen);
        return screen;
    }

    /** Runs the main looper until every ListView on the screen has an adapter (at most 10 s). */
    public static void waitForLists(Activity a) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (ListView l : listViews(a.getWindow().getDecorView())) all &= l.getAdapter() != null;
            if (all || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Each fragment's class name -> "title | path" of every row its ListView holds. */
    public static Map<String, List<String>> lists(Activity a) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Fragment f : a.getFragmentManager().getFragments()) {
            List<String> rows = new ArrayList<>();
            for (ListView l : listViews(f.getView())) {
                ListAdapter ad = l.getAdapter();
                for (int i = 0; ad != null && i < ad.getCount(); i++) {
                    Cursor c = (Cursor) ad.getItem(i);
                    rows.add(c.getString(c.getColumnIndexOrThrow("title")) + " | "
                            + c.getString(c.getColumnIndexOrThrow("_data")));
                }
            }
            out.put(f.getClass().getSimpleName(), rows);
        }
        return out;
    }

    /** The class name of the fragment shown now. */
    public static String shownFragment(Activity a) {
        for (Fragment f : a.getFragmentManager().getFragments())
            if (f.isVisible()) return f.getClass().getSimpleName();
        return null;
    }

    /** Clicks the view with this id name (e.g. the SD card tab) and lets the screen settle. */
    public static void click(Activity a, String idName) {
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        a.findViewById(id).performClick();
        waitForLists(a);
    }

    /** Draws the window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static void savePng(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static List<ListView> listViews(View v) {
        List<ListView> found = new ArrayList<>();
        if (v instanceof ListView) found.add((ListView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(listViews(((ViewGroup) v).getChildAt(i)));
        return found;
    }
}
