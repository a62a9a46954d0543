/*
 * Checks the launch path end to end: audio files placed through Host appear in the screen
 * Launch.start opens, which must be ControlActivity showing AudioListFragment first. After a click
 * on tab_sdcard, SdCardFragment must list the same two files.
 */
package com.oblabex.makers.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.oblabex.makers.ringtones.viewpager.ControlActivity;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.host.Host;
import unnamed.host.Launch;

/** The launcher opens the main screen, and each tab lists the files of the media table. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void launcherShowsPlacedFilesOnBothTabs() {
        // Both tones are placed, and the paths returned by placeAudio are the ones the rows must
        // show.
        File a = Host.placeAudio(Host.makeTone(new File(tmp.getRoot(), "Alpha.mp3"), 1));
        File b = Host.placeAudio(Host.makeTone(new File(tmp.getRoot(), "beta.wav"), 1));

        Activity screen = Launch.start();
        assertTrue(screen instanceof ControlActivity);
        assertEquals("AudioListFragment", Launch.shownFragment(screen));
        assertListed(Launch.lists(screen).get("AudioListFragment"), a, b);

        Launch.click(screen, "tab_sdcard");
        assertEquals("SdCardFragment", Launch.shownFragment(screen));
        assertListed(Launch.lists(screen).get("SdCardFragment"), a, b);
    }

    private static void assertListed(List<String> rows, File... files) {
        // The size check comes first, with the whole list in its message, so extra or missing rows
        // fail before any single file is looked for.
        assertEquals(rows.toString(), files.length, rows.size());
        for (File f : files) {
            // Each row must read as the name without its extension, " | ", then the full path;
            // Alpha.mp3 at path p gives "Alpha | p".
            String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
            assertTrue(rows + " lacks " + f, rows.contains(name + " | " + f.getPath()));
        }
    }
}
