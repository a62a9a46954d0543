package com.oblabex.makers.ringtones.activitys;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.oblabex.makers.ringtones.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppState;
import unnamed.AudioFormats;
import unnamed.ExtensionUtils;

/**
 * Opened by the list tab's scan link. Looks for the files of the supported formats under the
 * storage path, hands them to the system's media scanner, tells how many it found and goes back
 * to the list, which requeries when it resumes.
 */
public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        new FindTask().execute();
    }

    /** Adds the paths of the supported files in folder and its subfolders to found. */
    static void findAudio(File folder, List<String> found) {
        File[] files = folder.listFiles();
        if (files == null) return;
        List<String> extensions = Arrays.asList(AudioFormats.getExtensions());
        for (File file : files) {
            if (file.isDirectory()) {
                findAudio(file, found);
            } else if (extensions.contains(ExtensionUtils.parse(file.getPath()))) {
                found.add(file.getPath());
            }
        }
    }

    /** Walks the storage off the main thread; a large card takes a while. */
    class FindTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> found = new ArrayList<>();
            findAudio(new File(AppState.getStoragePath()), found);
            return found;
        }

        @Override
        protected void onPostExecute(List<String> found) {
            // The application context: the scan goes on after this screen is gone.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    found.toArray(new String[0]), null, null);
            Toast.makeText(ScanActivity.this, getString(R.string.scan_found, found.size()),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
