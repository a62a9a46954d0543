// The start harness (not a test: surefire's default includes leave it out). Runs the launcher under
// Robolectric with the host stand-ins on the audio files of a folder, follows it to the main screen,
// prints what each tab lists and saves a PNG of each tab. Run from the project root:
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.dir=/some/folder
// PNGs go to -Dstart.out (default target/start).
package unnamed.host;

import android.app.Activity;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String dir = System.getProperty("start.dir");
        if (dir == null) throw new IllegalArgumentException("name the folder: -Dstart.dir=/some/folder");
        File out = new File(System.getProperty("start.out", "target/start")).getAbsoluteFile();
        Host.setUp();
        File[] files = new File(dir).listFiles();
        if (files == null) throw new IllegalArgumentException("no folder " + dir);
        Arrays.sort(files);
        for (File f : files)
            if (f.isFile() && MediaDurations.durationMs(f) >= 0)
                System.out.println("placed: " + Host.placeAudio(f));
        Activity screen = Launch.start();
        System.out.println("started: " + screen.getClass().getName());
        print(Launch.lists(screen));
        Launch.savePng(screen, new File(out, "list.png"));
        Launch.click(screen, "tab_sdcard");
        System.out.println("after clicking the SD card tab, shown: " + Launch.shownFragment(screen));
        Launch.savePng(screen, new File(out, "sdcard.png"));
        System.out.println("screenshots: " + new File(out, "list.png") + ", " + new File(out, "sdcard.png"));
    }

    private static void print(Map<String, List<String>> lists) {
        for (Map.Entry<String, List<String>> tab : lists.entrySet()) {
            System.out.println(tab.getKey().equals("SdCardFragment") ? "SD card tab (SdCardFragment):"
                    : "List tab (" + tab.getKey() + "):");
            for (String row : tab.getValue()) System.out.println("  " + row);
            if (tab.getValue().isEmpty()) System.out.println("  (empty)");
        }
    }
}
