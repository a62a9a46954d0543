/*
 * Builds a searchable list of device audio by merging a media store query with entries from a
 * local ringtone database, and drives preview playback and per-row actions from it. onCreateView
 * inflates the layout and, when storage is mounted, starts LoadCursorTask, which builds the merged
 * cursor off the UI thread and binds RingtoneCursorAdapter. Later edits to the search box and
 * later resumes call refreshList, which swaps in a new cursor. Row clicks store selectedPosition,
 * and every action then moves the adapter's cursor to that position before reading the row.
 * Playback marks the playing path in the adapter, and a 300 ms handler loop refreshes seek bars,
 * timers and icons in the visible rows. Menu actions set a file's media store type flags and the
 * system default sound, delete it, share it, open an editor or open a contact picker.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblabex.makers.ringtones.ChooseContactActivity;
import com.oblabex.makers.ringtones.EditSimpleActivity;
import com.oblabex.makers.ringtones.R;
import com.oblabex.makers.ringtones.RingtoneEditActivity;
import com.oblabex.makers.ringtones.activitys.ScanActivity;
import com.oblabex.makers.ringtones.viewpager.ControlActivity;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * Implements OnClickListener for the clear-search and scan views, and TextWatcher for the search
 * box.
 */
public class AudioListFragment extends Fragment implements OnClickListener, TextWatcher {

    /**
     * Kept after the first inflation so that later onCreateView calls return the same view and
     * keep the list, adapter and search text.
     */
    private View rootView;
    private ListView listView;
    /**
     * Stays null until LoadCursorTask binds it, so refreshList does nothing before the first load
     * has finished.
     */
    private RingtoneCursorAdapter cursorAdapter = null;
    /**
     * Held so that opening a new audio type dialog dismisses the previous one, and so that
     * onDestroyView can dismiss it.
     */
    private Dialog advancedDialog = null;
    private Dialog infoDialog = null;
    private TextView scanTextView;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    private ImageView searchIconButton;
    private TextView noAudioTextView;

    private TextView emptyHintView;
    /**
     * The quoted content URI entry yields a column whose value callers read as the row's base URI.
     * findUriColumn finds it by name, and getRingtoneUri and deleteRingtone append the row id to
     * it.
     */
    public static final String[] internalProjection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    /**
     * Also used as the column set of the local MatrixCursor, so the two cursors that the
     * MergeCursor joins share column names. DISPLAY_NAME is read by showItemMenu.
     */
    public static final String[] externalProjection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.Media.DISPLAY_NAME
    };
    /**
     * Same as externalProjection without ARTIST and ALBUM. queryMediaStore uses it when the
     * artist/album setting is off, and refreshList and loadCursor turn that setting off after an
     * IllegalArgumentException.
     */
    public static final String[] externalProjectionLite = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.Media.DISPLAY_NAME
    };

    /**
     * Set only by the one-argument constructor. With the no-argument constructor it stays null,
     * and onCreateView then finishes the host activity.
     */
    private ControlActivity activity;
    /**
     * Written by the click listeners and by showItemMenu before any row action runs; the actions
     * move the adapter's cursor to this position.
     */
    private int selectedPosition;
    /**
     * Type code applied by the audio type dialog's OK button: 0 music, 1 alarm, 2 notification, 3
     * ringtone, the same codes as setAudioType's switch.
     */
    private int selectedAudioType = 0;
    private AlertDialog alertDialog = null;
    /**
     * Lets the first onResume skip refreshList, because LoadCursorTask is already loading the
     * list.
     */
    private boolean firstResume = true;
    /**
     * Set when an editor is opened; the next onResume sends feedback once and clears it.
     */
    private boolean needsFeedback = false;

    /**
     * Leaves activity null, which makes onCreateView finish the host.
     */
    public AudioListFragment() {
        super();
    }

    public AudioListFragment(ControlActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a ControlActivity the fragment cannot query or play, so the host is finished
        // without a transition animation and no view is returned.
        if (activity == null) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            return null;
        }

        // A view can have only one parent, so the cached root is detached from its old container
        // before it is returned for reuse.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        // A fresh view starts its own asynchronous load, so the next onResume must again skip
        // refreshing.
        firstResume = true;
        Analytics.logEvent(getActivity(), "onCreateViewList");
        rootView = inflater.inflate(R.layout.activity_list, container, false);
        listView = rootView.findViewById(R.id.list_view);
        clearSearchButton = rootView.findViewById(R.id.btn_delete_search);
        clearSearchButton.setOnClickListener(this);
        searchIconButton = rootView.findViewById(R.id.btn_search);
        searchEditText = rootView.findViewById(R.id.search_filter_main_ui);
        if (searchEditText != null) {
            // Turns off suggestions so each keystroke reaches afterTextChanged as typed.
            searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchEditText.addTextChangedListener(this);
        }

        scanTextView = rootView.findViewById(R.id.tv_scan);
        scanTextView.setOnClickListener(this);
        // Html.fromHtml wraps the label in <u> so it shows as an underlined link.
        scanTextView.setText(Html.fromHtml("<u>" + getResources().getString(R.string.scan_audio) + "</u>"));
        TextView scanHideTextView = rootView.findViewById(R.id.tv_scan_hide);
        scanHideTextView.setText("(" + getResources().getString(R.string.scan_hide) + ")");
        emptyHintView = rootView.findViewById(R.id.tv_please);
        // Loads asynchronously, so noAudioTextView can be looked up afterwards without racing the
        // load.
        checkStorageAndLoad();
        noAudioTextView = rootView.findViewById(R.id.text_no_audio);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent(getActivity(), "onResumeList");
        // Runs before the refresh, so a return from an editor sends feedback at most once.
        sendFeedbackIfNeeded();
        listView.invalidateViews();
        // The first resume follows the initial load, so only later resumes requery, for example
        // after an editor or the scan screen returns.
        if (firstResume) {
            firstResume = false;
        } else {
            refreshList();
        }
    }

    /**
     * Prepares the player, then loads only when storage is MEDIA_MOUNTED. Read-only, shared and
     * every other state show the error dialog, whose OK button finishes the activity.
     */
    private void checkStorageAndLoad() {
        activity.preparePlayer();
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            new LoadCursorTask().execute(new Void[0]);
        } else {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        }
    }

    /**
     * Clears the flag whether or not feedback was sent, so a disabled setting drops the request
     * instead of deferring it.
     */
    private void sendFeedbackIfNeeded() {
        if (needsFeedback && !SettingsUtils.isFeedbackDisabled(getActivity())) {
            String description = getResources().getString(R.string.app_name_ver28)
                    + " ringtonemaker1" + getString(R.string.name_version_code);
            FeedbackMailer.send(activity, 1,
                    "feedback@mail.example", description);
        }
        needsFeedback = false;
    }


    /**
     * Code 21 opens the audio type dialog and code 22 opens the file info dialog; other codes do
     * nothing. Both read the row at selectedPosition.
     */
    private void showActionDialog(int action) {
        switch (action) {
            case 21: {
                if (advancedDialog != null) {
                    advancedDialog.dismiss();
                }

                Cursor c = cursorAdapter.getCursor();
                if (c == null || c.getCount() < 1) {
                    break;
                }

                c.moveToPosition(getSelectedPosition());
                String title = c
                        .getString(c
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
                // Flags are tested in the order ringtone, alarm, notification, music, so a row
                // marked both ringtone and alarm gets 3. A row with no flags set keeps 0, music.
                int audioType = 0;
                if (c.getInt(c
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)) != 0) {
                    audioType = 3;
                } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)) != 0) {
                    audioType = 1;
                } else if (c
                        .getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) != 0) {
                    audioType = 2;
                } else if (c
                        .getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)) != 0) {
                    audioType = 0;
                }
                advancedDialog = showAudioTypeDialog(title, audioType);

                break;
            }
            case 22: {
                if (infoDialog != null) {
                    infoDialog.dismiss();
                }
                Cursor c = cursorAdapter.getCursor();
                c.moveToPosition(getSelectedPosition());
                String title = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
                String pathName = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // Takes the text after the last dot: "/music/song.mp3" gives "mp3". A path without
                // a dot gives lastIndexOf -1, so the whole path is used.
                String format = pathName.substring(pathName.lastIndexOf(".") + 1,
                        pathName.length());
                File file = new File(pathName);
                // The default covers a path that no longer exists on disk.
                String fileSize = "0.00MB";
                if (file.exists())
                    fileSize = String.format(Locale.getDefault(), "%.2f M", (double) file.length() / 0x100000);
                infoDialog = showFileInfoDialog(title, format, fileSize, pathName);
                break;
            }
        }
    }

    /**
     * Starts the contact picker with ACTION_EDIT on the row's content URI, with request code 2.
     * Failures to start are swallowed, and it returns true in every case.
     */
    private boolean openContactPicker(MenuItem item) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, getRingtoneUri());
            intent.setClassName(activity.getPackageName(),
                    ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Picks the confirmation text using the same flag precedence as the audio type dialog; rows
     * with no flags get the generic audio message.
     */
    private void showDeleteConfirm() {
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(getSelectedPosition());
        CharSequence message;
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)) != 0) {
            message = getResources().getText(R.string.del_ring);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)) != 0) {
            message = getResources().getText(R.string.del_alarm);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) != 0) {
            message = getResources().getText(R.string.del_noti);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)) != 0) {
            message = getResources().getText(R.string.del_music);
        } else {
            message = getResources().getText(R.string.del_audio);
        }
        showDeleteDialog(message);
    }

    /**
     * Not cancelable, and OK finishes the activity, so this dialog ends the screen.
     */
    private void showErrorDialog(CharSequence message) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getText(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }

                        }).setCancelable(false).show();
    }

    /**
     * Passes the file path parsed as a Uri. It starts through the host activity, so request code
     * 1's result goes to the activity rather than this fragment. needsFeedback is set even when
     * the start fails.
     */
    public void openRingtoneEditor() {
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))));
            intent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
        needsFeedback = true;
    }

    /**
     * Queries external audio sorted by TITLE_KEY, choosing the projection from the artist/album
     * setting. Callers catch IllegalArgumentException, switch the setting off and query again with
     * the lite projection.
     */
    private Cursor queryMediaStore(String selection, String[] selectionArgs) {
        Cursor cursor;
        if (SettingsUtils.showArtistAlbum(getActivity())) {
            cursor = activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, externalProjection,
                    selection, selectionArgs,
                    MediaStore.Audio.Media.TITLE_KEY);
        } else {
            cursor = activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, externalProjectionLite,
                    selection, selectionArgs,
                    MediaStore.Audio.Media.TITLE_KEY);
        }
        return cursor;
    }

    /**
     * Returns media store rows that pass the extension, exclusion and filter conditions, followed
     * by local database rows that match the same filter. An empty filter adds no text condition to
     * either part.
     */
    Cursor createSearchCursor(String filter) {

        Cursor localCursor = buildLocalCursor(filter);

        Cursor cursor;
        try {
            ArrayList<String> selectionArgs = new ArrayList<>();
            // Starts with "(" so that the length test below separates the first term (no " OR ")
            // from later ones. With extensions mp3 and ogg the result is "((_data LIKE ?) OR
            // (_data LIKE ?)" and the arguments are "%.mp3" and "%.ogg".
            StringBuilder selection = new StringBuilder("(");

            for (String extension : AudioFormats.getExtensions()) {
                selectionArgs.add("%." + extension);
                if (selection.length() > 1)
                    selection.append(" OR ");
                selection.append("(" + MediaStore.Audio.Media.DATA + " LIKE ?)");
            }

            // Closes the group and excludes paths containing espeak-data/scratch. The arguments
            // must stay in placeholder order: extensions, scratch, excluded folder, then filter
            // terms.
            selection = new StringBuilder("(" + selection + ")) AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)");
            selectionArgs.add("%espeak-data/scratch%");

            // Adds one NOT LIKE term that matches the excluded folder anywhere in the path.
            if (!AppState.getExcludedFolder().isEmpty()) {
                selection = new StringBuilder("(" + selection + " AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?))");
                selectionArgs.add("%" + AppState.getExcludedFolder() + "%");
            }
            // Eight LIKE terms over display name, title, artist and album: the first four use the
            // filter as typed, the last four its accent-stripped form.
            if (filter != null && filter.length() > 0) {
                selection = new StringBuilder(
                        "("
                                + selection
                                + " AND (("
                                + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.TITLE + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.ALBUM + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.TITLE + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR ("
                                + MediaStore.Audio.Media.ALBUM + " LIKE ?)"
                                + "))");
                // NFD splits accented letters into a base letter plus combining marks, and the
                // regex drops the non-ASCII marks: "Café" gives "Cafe", so the arguments are
                // "%Café%" four times, then "%Cafe%" four times.
                String filterUnaccented = Normalizer.normalize(filter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
                String filterAccents = "%" +  filter + "%";
                filter = "%" +  filterUnaccented + "%";
                selectionArgs.add(filterAccents);
                selectionArgs.add(filterAccents);
                selectionArgs.add(filterAccents);
                selectionArgs.add(filterAccents);
                selectionArgs.add(filter);
                selectionArgs.add(filter);
                selectionArgs.add(filter);
                selectionArgs.add(filter);
            }
            Cursor externalCursor = queryMediaStore(selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));

            // Media store rows come first and local rows after them, so list positions index that
            // combined order.
            cursor = mergeCursors(externalCursor, localCursor);

        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            Analytics.logError(getActivity(), "CreateCursor" + ex.getMessage());
            throw ex;
        }
        return cursor;
    }

    /**
     * MergeCursor presents the two cursors in sequence with externalCursor's rows first.
     */
    private Cursor mergeCursors(Cursor externalCursor, Cursor localCursor) {
        ArrayList<Cursor> cursors = new ArrayList<>();
        cursors.add(externalCursor);
        cursors.add(localCursor);
        return new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
    }

    /**
     * Required by TextWatcher; nothing happens before a change.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Shows the clear button when there is text and the search icon when the box is empty.
        if (s == null || s.toString().isEmpty()) {
            clearSearchButton.setVisibility(View.GONE);
            searchIconButton.setVisibility(View.VISIBLE);
        } else {
            clearSearchButton.setVisibility(View.VISIBLE);
            searchIconButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Saves the whole current text and requeries after each edit, so each keystroke re-runs
        // both queries synchronously.
        SearchHistory.save(getActivity(), searchEditText.getText().toString());
        refreshList();
    }

    /**
     * Replaces the adapter's cursor with a new search over the current text. Does nothing until
     * LoadCursorTask has created the adapter.
     */
    public void refreshList() {
        if (cursorAdapter != null) {
            try {
                cursorAdapter.changeCursor(new FilteredCursor(createSearchCursor(searchEditText.getText().toString()), true));
            } catch (SecurityException ex) {
                // No permission to query the media store
            } catch (Exception ex) {
                // A rejected projection switches the artist/album setting off and retries once
                // with the lite projection. If the fragment is detached, nothing is retried.
                if (ex instanceof IllegalArgumentException) {
                    if (getActivity() != null) {
                        SettingsUtils.setShowArtistAlbum(getActivity(), false);
                        try {
                            cursorAdapter.changeCursor(new FilteredCursor(createSearchCursor(searchEditText.getText().toString()), true));
                        } catch (Exception ec) {
                            Analytics.logError(getActivity(), "RefreshList:" + ec.getMessage());
                            throw ec;
                        }
                    }
                } else {
                    Analytics.logError(getActivity(), "RefreshList:" + ex.getMessage());
                    throw ex;
                }
            }
            // The hint shows for 4 rows or fewer: 3 rows show it and 5 hide it.
            if (cursorAdapter.getCount() > 4) {
                emptyHintView.setVisibility(View.GONE);
            } else {
                emptyHintView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_search:
                // Clearing the text fires afterTextChanged, which saves the empty query and
                // reloads the full list.
                searchEditText.setText("");
                break;
            case R.id.tv_scan:
                startActivity(new Intent(activity, ScanActivity.class));
                break;
        }
    }

    /**
     * Runs the initial query in doInBackground and binds the adapter in onPostExecute on the UI
     * thread.
     */
    class LoadCursorTask extends AsyncTask {

        private LoadCursorTask() {
        }

        /**
         * Any other failure yields null, and bindAdapter then leaves the list without an adapter.
         */
        protected Cursor loadCursor(Void... params) {
            Cursor c;
            try {
                c = new FilteredCursor(createSearchCursor(""), true);
            } catch (Exception ex) {
                // As in refreshList, a rejected full projection is switched off and the query
                // runs once more with the lite one.
                if (ex instanceof IllegalArgumentException && SettingsUtils.showArtistAlbum(activity)) {
                    SettingsUtils.setShowArtistAlbum(activity, false);
                    // The retry runs with the setting already off, so the showArtistAlbum
                    // condition fails on a second error, and the recursion goes at most one level
                    // deep.
                    return loadCursor(params);
                }
                c = null;
            }
            return c;
        }

        /**
         * checkStorageAndLoad passes new Void[0] to execute, so the raw Object[] parameter is a
         * Void[] and the cast succeeds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadCursor((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object cursor) {
            bindAdapter((Cursor) cursor);
        }

        /**
         * Skips binding when loading failed. On success it installs the adapter, sets the hint
         * threshold used by refreshList and attaches the row click listener.
         */
        protected void bindAdapter(Cursor c) {
            super.onPostExecute(c);

            if (c == null)
                return;

            try {

                String[] cols = new String[]{
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID
                };
                if (!SettingsUtils.showArtistAlbum(activity)) {
                    cols = new String[]{
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                    };
                }

                // Flag 0 passes no auto-requery or content observer flags to the adapter.
                cursorAdapter = new RingtoneCursorAdapter(
                        activity,
                        c, 0, AudioListFragment.this);

                listView.setAdapter(cursorAdapter);

                if (cursorAdapter.getCount() > 4) {
                    emptyHintView.setVisibility(View.GONE);
                } else {
                    emptyHintView.setVisibility(View.VISIBLE);
                }
                // Lets focusable views inside rows, such as the play and menu controls, take focus
                // and clicks alongside the row click.
                listView.setItemsCanFocus(true);
                listView.setOnItemClickListener(new ItemClickListener());
            } catch (SecurityException ex) {
                return;
            } catch (IllegalArgumentException ex) {
            }

        }
    }

    /**
     * Dismisses the fragment-owned dialogs before the view goes, so none stays attached to a
     * destroyed window. Nulling them lets later code open fresh ones.
     */
    @Override
    public void onDestroyView() {
        if (advancedDialog != null) {
            advancedDialog.dismiss();
            advancedDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Stops playback and its progress loop and clears the playing path so no row shows as playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        Analytics.logEvent(getActivity(), "onPauseList");
        activity.stopPlayer();
        resetPlayback();
    }

    /**
     * Finds the row whose DATA equals filePath, reading column 0 as its id. It then writes flags
     * so that only the chosen type is true and, for codes 1 to 3, sets that row as the system
     * default alarm, notification or ringtone. Code 0 marks music and sets no default. A path with
     * no row changes nothing.
     */
    private void setAudioType(String filePath, int audioType) {
        ContentValues values = new ContentValues();
        // Picks the internal or external audio table for the path, so the query, update and id URI
        // all use the same volume.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
        Cursor cursor = activity.getContentResolver().query(uri, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{filePath}, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            String id = cursor.getString(0);
            cursor.close();
            switch (audioType) {
                case 0:
                    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
                    break;
                case 1:
                    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                    break;
                case 2:
                    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                    break;
                case 3:
                    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                    break;
            }

            // The update matches by path again rather than by id.
            activity.getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});

            // Appends the id: row 42 on the external volume gives .../audio/media/42.
            Uri ringUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
            switch (audioType) {
                case 1:
                    // Changing a system default needs the write-settings permission; callers catch
                    // the SecurityException and ask the user for it.
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, ringUri);
                    break;
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION, ringUri);
                    break;
                case 3:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, ringUri);
                    break;
            }
            if (cursorAdapter.getCursor().isFirst())
                cursorAdapter.getCursor().moveToNext();
        } else {
            cursor.close();
        }
    }

    /**
     * Tries the internal URI, then the external URI, each first bare and then wrapped in double
     * quotes. It returns the first matching column index, or -1 if none matches.
     */
    private int findUriColumn(Cursor c) {
        for (String uri : Arrays.asList(new String[]{
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()})) {
            int i = c.getColumnIndex(uri);
            if (i >= 0) return i;
            i = c.getColumnIndex("\"" + uri + "\"");
            if (i >= 0) return i;
        }
        return -1;
    }

    private Uri getRingtoneUri() {
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(getSelectedPosition());
        int uriColumn = findUriColumn(c);
        if (uriColumn == -1) return null;
        String uri = c.getString(uriColumn);
        String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        return Uri.parse(uri + "/" + id);
    }

    /**
     * Deletes the row at selectedPosition, first the file and then its media store entry.
     */
    private void deleteRingtone() {

        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(getSelectedPosition());
        String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        int uriColumn = findUriColumn(c);
        if (uriColumn == -1) {
            showErrorDialog(getResources().getText(R.string.del_failed));
            return;
        }

        // A failed file delete shows the error dialog, whose OK button finishes the activity, and
        // keeps the media store row.
        File f = new File(filePath);
        if (!f.delete()) {
            showErrorDialog(getResources().getText(R.string.del_failed));
            return;
        }

        try {
            // A failure to remove the media store entry is only printed; the file is already gone
            // at this point.
            Uri u = Uri.parse(c.getString(uriColumn) + "/" + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
            activity.getContentResolver().delete(u, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c.isFirst()) {
            c.moveToNext();
        }
        // Playback is stopped and the playing mark cleared before the refresh, because the deleted
        // row may have been the one playing.
        activity.stopPlayer();
        cursorAdapter.setPlayingPath("");
        listView.invalidateViews();
        refreshList();
    }

    /**
     * Stops the progress loop and clears the playing mark without touching the player itself.
     */
    public void resetPlayback() {
        handler.removeCallbacks(progressUpdater);
        if (cursorAdapter != null) {
            cursorAdapter.setPlayingPath("");
        }
        listView.invalidateViews();
    }

    /**
     * Tapping a row selects it and toggles its playback.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            playAt(position);
        }
    }

    /**
     * Opens the action menu for the row containing the clicked view.
     */
    class ItemMenuClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            showItemMenu(v);
        }
    }

    /**
     * Uses the row view given at construction, not the clicked view, to find the list position.
     */
    class PlayClickListener implements OnClickListener {
        View anchorView;

        PlayClickListener(View view) {
            this.anchorView = view;
        }

        @Override
        public void onClick(View v) {

            Cursor c = cursorAdapter.getCursor();
            // getPositionForView returns -1 (ListView.INVALID_POSITION) for a view that is no
            // longer in the list; playAt then fails to move the cursor and shows an error toast.
            selectedPosition = listView.getPositionForView(anchorView);
            if (c != null && c.getCount() >= 1) {
                playAt(selectedPosition);
            }
        }
    }

    class EditClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Cursor c = cursorAdapter.getCursor();
            selectedPosition = listView.getPositionForView(v);
            if (c != null && c.getCount() >= 1) {
                // A position of -1, a view that is no longer in the list, ends the click without
                // opening an editor.
                if (selectedPosition < 0 || c.getCount() < selectedPosition) {
                    return;
                }
                c.moveToPosition(getSelectedPosition());
                openEditor();
            }
        }
    }

    class StopClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            stopPlayback();
        }
    }

    /**
     * Shared by the menu's listeners, which dismiss it before or after their action.
     */
    Dialog itemMenuDialog;

    /**
     * Builds and shows the action menu for the row containing v, replacing any menu already
     * showing. Returns null without showing when the cursor is empty or the position is invalid.
     */
    private Dialog showItemMenu(View v) {
        if (itemMenuDialog != null && itemMenuDialog.isShowing()) {
            itemMenuDialog.dismiss();
        }
        itemMenuDialog = new Dialog(activity, R.style.Theme_Dialog);
        itemMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemMenuDialog.setContentView(R.layout.dialog_menu_select_activity);

        Cursor c = cursorAdapter.getCursor();
        selectedPosition = listView.getPositionForView(v);
        if (c == null || c.getCount() < 1 || selectedPosition < 0 || c.getCount() < selectedPosition) {
            return null;
        }

        c.moveToPosition(getSelectedPosition());

        TextView title = itemMenuDialog.findViewById(R.id.dialog_title);
        title.setText(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));

        LinearLayout edit = itemMenuDialog.findViewById(R.id.dialog_edit);
        LinearLayout share = itemMenuDialog.findViewById(R.id.dialog_share);
        LinearLayout delete = itemMenuDialog.findViewById(R.id.dialog_delete);
        LinearLayout setRingtone = itemMenuDialog.findViewById(R.id.dialog_set_ringtone);
        LinearLayout setContact = itemMenuDialog.findViewById(R.id.dialog_contact);
        LinearLayout setNotification = itemMenuDialog.findViewById(R.id.dialog_set_notification);
        RelativeLayout setting = itemMenuDialog.findViewById(R.id.dialog_settings);
        TextView name = itemMenuDialog.findViewById(R.id.dialog_name);
        String displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        // Shows the display name, or the title when the display name is null or empty; local rows
        // store "" there, so they show their title.
        name.setText(displayName == null || displayName.isEmpty() ? c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)) : displayName);

        LinearLayout play = itemMenuDialog.findViewById(R.id.dialog_listen);
        LinearLayout setAlarm = itemMenuDialog.findViewById(R.id.dialog_alarm);
        TextView info = itemMenuDialog.findViewById(R.id.dialog_info);
        info.setText(Html.fromHtml("<u>" + getResources().getString(R.string.detail) + "</u>"));

        TextView type = itemMenuDialog.findViewById(R.id.tv_type);
        type.setText("(" + getString(R.string.type_music) + ", "
                + getString(R.string.type_ringtone) + ", "
                + getString(R.string.type_notification) + ", "
                + getString(R.string.type_alarm) + ")");

        edit.setOnClickListener(editClickListener);
        share.setOnClickListener(shareClickListener);
        delete.setOnClickListener(deleteClickListener);
        setRingtone.setOnClickListener(setRingtoneClickListener);
        setContact.setOnClickListener(contactClickListener);
        setNotification.setOnClickListener(setNotificationClickListener);
        setting.setOnClickListener(settingsClickListener);
        info.setOnClickListener(infoClickListener);
        play.setOnClickListener(playClickListener);
        setAlarm.setOnClickListener(setAlarmClickListener);

        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        ArrayList<RingtoneInfo> allRingtone = new ArrayList<>(RingtoneDatabase.getInstance(activity).getRingtones());
        // A row whose path matches a database entry whose file exists keeps only edit, share,
        // delete, info and play. The type, default and contact actions are hidden.
        for (RingtoneInfo ringtone : allRingtone) {
            if (ringtone == null || ringtone.getPath() == null || !new File(ringtone.getPath()).exists())
                continue;
            if (path.equals(ringtone.getPath())) {
                setting.setVisibility(View.GONE);
                setNotification.setVisibility(View.GONE);
                setRingtone.setVisibility(View.GONE);
                setContact.setVisibility(View.GONE);
                setAlarm.setVisibility(View.GONE);
            }
        }
        itemMenuDialog.show();
        return itemMenuDialog;
    }

    View.OnClickListener editClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            itemMenuDialog.dismiss();
            openEditor();
        }
    };
    /**
     * Shares the row's file through the URI from AppState.getShareUri, granting the receiver read
     * and write access. The MIME type is audio/mpeg whatever the file's format, and failures are
     * only logged.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            itemMenuDialog.dismiss();
            try {
                Cursor c = cursorAdapter.getCursor();
                c.moveToPosition(getSelectedPosition());
                File f = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, AppState.getShareUri(activity, f));
                shareIntent.setType("audio/mpeg");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
            } catch (Exception ex) {
                Analytics.logError(getActivity(), "ShareList: " + ex.getMessage());
            }
        }
    };
    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            itemMenuDialog.dismiss();
            showDeleteConfirm();
        }
    };
    /**
     * Applies code 3, ringtone. A SecurityException keeps the menu open and asks for
     * write-settings permission so the user can retry. Other failures close the menu and show a
     * failure toast.
     */
    View.OnClickListener setRingtoneClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Cursor c = cursorAdapter.getCursor();
            if (c == null || c.getCount() < 1) {
                return;
            }

            c.moveToPosition(getSelectedPosition());
            try {
                setAudioType(cursorAdapter.getCursor().getString(cursorAdapter
                        .getCursor().getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)), 3);
                Toast.makeText(activity, R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
                refreshList();
                itemMenuDialog.dismiss();

            } catch (SecurityException ex) {
                Toast.makeText(getActivity(),
                        getString(R.string.txt_write_settings),
                        Toast.LENGTH_LONG).show();
                PermissionUtils.requestWriteSettings(getActivity());
            } catch (Exception ex) {
                itemMenuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success,  Toast.LENGTH_SHORT).show();
                Analytics.logError(activity, "setAudioType: " + ex.getMessage());
            }
        }
    };
    View.OnClickListener setNotificationClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Cursor c = cursorAdapter.getCursor();
            if (c == null || c.getCount() < 1) {
                return;
            }

            c.moveToPosition(getSelectedPosition());
            try {
                // RingtoneManager.TYPE_NOTIFICATION is 2, the code setAudioType treats as
                // notification.
                setAudioType(cursorAdapter.getCursor()
                        .getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)), RingtoneManager.TYPE_NOTIFICATION);
                Toast.makeText(activity, R.string.changed_noti_toast, Toast.LENGTH_SHORT).show();
                refreshList();
                itemMenuDialog.dismiss();
            } catch (SecurityException ex) {
                Toast.makeText(getActivity(),
                        getString(R.string.txt_write_settings),
                        Toast.LENGTH_LONG).show();
                PermissionUtils.requestWriteSettings(getActivity());
            } catch (Exception ex) {
                itemMenuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                Analytics.logError(activity, "setAudioType: " + ex.getMessage());
            }
        }
    };
    View.OnClickListener setAlarmClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Cursor c = cursorAdapter.getCursor();
            if (c == null || c.getCount() < 1) {
                return;
            }

            c.moveToPosition(getSelectedPosition());
            try {
                // Code 1 selects alarm in setAudioType.
                setAudioType(cursorAdapter.getCursor()
                        .getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)), 1);
                Toast.makeText(activity, R.string.default_alarm_success_message, Toast.LENGTH_SHORT).show();
                refreshList();
                itemMenuDialog.dismiss();
            } catch (SecurityException ex) {
                Toast.makeText(getActivity(),
                        getString(R.string.txt_write_settings),
                        Toast.LENGTH_LONG).show();
                PermissionUtils.requestWriteSettings(getActivity());
            } catch (Exception ex) {
                itemMenuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                Analytics.logError(activity, "setAudioType: " + ex.getMessage());
            }
        }
    };
    /**
     * The same play/stop toggle as playAt, applied to selectedPosition after closing the menu.
     * Pending progress updates are removed first so that only one update loop runs.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            itemMenuDialog.dismiss();
            activity.preparePlayer();
            handler.removeCallbacks(progressUpdater);
            try {
                Cursor c = cursorAdapter.getCursor();
                c.moveToPosition(getSelectedPosition());
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                if (cursorAdapter.getPlayingPath().equals(path)) {
                    cursorAdapter.setPlayingPath("");
                    activity.stopPlayer();
                } else {
                    cursorAdapter.setPlayingPath(path);
                    activity.playFile(path);
                    updateVisibleRows();
                }
            } catch (Exception ex) {
                // setPlayingPath runs before playFile, so if playFile throws, the playing path
                // already holds the new file: a failing "tone.m4a" shows the m4a message.
                if (cursorAdapter.getPlayingPath().toLowerCase().endsWith(".m4a")) {
                    Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                }
                cursorAdapter.setPlayingPath("");
            }
            listView.invalidateViews();
        }
    };
    /**
     * Without contacts permission the menu stays open and nothing changes. Otherwise the row is
     * marked ringtone-only in the media store, without changing the system default, and the
     * contact picker opens on its URI.
     */
    View.OnClickListener contactClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (!PermissionUtils.checkContactsPermission(getActivity())) {
                return;
            }

            itemMenuDialog.dismiss();
            Cursor c = cursorAdapter.getCursor();
            if (c == null || c.getCount() < 1) {
                return;
            }
            c.moveToPosition(getSelectedPosition());
            String filePath = cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));

            ContentValues values = new ContentValues();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
            Cursor cursor = activity.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath}, null);
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                activity.getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
                if (cursorAdapter.getCursor().isFirst())
                    cursorAdapter.getCursor().moveToNext();
            }
            cursor.close();
            openContactPicker(null);
        }
    };
    /**
     * Code 21 opens the audio type dialog for the selected row.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemMenuDialog.dismiss();
            showActionDialog(21);
        }
    };
    /**
     * Code 22 opens the file info dialog for the selected row.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            itemMenuDialog.dismiss();
            showActionDialog(22);
        }
    };

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Shows title, uppercased format, size and path, each after its label; the close button only
     * dismisses.
     */
    private Dialog showFileInfoDialog(String title, String format, String size, String pathName) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_information_item);

        TextView file = dialog.findViewById(R.id.name_file);
        TextView type = dialog.findViewById(R.id.type_file);
        TextView sizeTv = dialog.findViewById(R.id.size_file);
        TextView path = dialog.findViewById(R.id.path_file);
        file.setText(getResources().getString(R.string.tv_title) + title);
        type.setText(getResources().getString(R.string.tv_format) + format.toUpperCase());
        sizeTv.setText(getResources().getString(R.string.tv_size) + size);
        path.setText(getResources().getString(R.string.tv_path) + pathName);

        TextView ok = dialog.findViewById(R.id.btn_close);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * OK deletes the selected row and then closes both this dialog and the action menu; cancel
     * closes only this dialog.
     */
    private Dialog showDeleteDialog(CharSequence message) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_item);

        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(message);

        TextView ok = dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRingtone();
                dialog.dismiss();
                itemMenuDialog.dismiss();
            }
        });

        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    private Dialog showAudioTypeDialog(String title, int audioType) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_advanced_item);

        TextView titleTV = dialog.findViewById(R.id.dialog_title);
        titleTV.setText(title);

        // Preselects the radio button, and the type OK sets, that match the row's current type, 0
        // to 3.
        RadioGroup radGroup = dialog.findViewById(R.id.rad_group_set_file);
        if (audioType == 1)
            radGroup.check(R.id.rad_button_alarm);
        else if (audioType == 2)
            radGroup.check(R.id.rad_button_notification);
        else if (audioType == 3)
            radGroup.check(R.id.rad_button_ringtone);
        else radGroup.check(R.id.rad_button_music);
        // Set directly because the change listener is attached only after check() has run. Codes
        // outside 1 to 3 map to 0, matching the music button checked above.
        selectedAudioType = (audioType >= 1 && audioType <= 3) ? audioType : 0;

        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.rad_button_music) {
                    selectedAudioType = 0;
                } else if (checkedId == R.id.rad_button_alarm) {
                    selectedAudioType = 1;
                } else if (checkedId == R.id.rad_button_notification) {
                    selectedAudioType = 2;
                } else if (checkedId == R.id.rad_button_ringtone) {
                    selectedAudioType = 3;
                }
            }
        });

        TextView ok = dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new OnClickListener() {

            // Reads selectedAudioType when pressed, so the last checked button decides the type. A
            // SecurityException leaves the dialog open while write-settings permission is
            // requested.
            public void onClick(View v) {
                Cursor c = cursorAdapter.getCursor();
                if (c == null || c.getCount() < 1) {
                    return;
                }

                c.moveToPosition(getSelectedPosition());
                try {
                    setAudioType(cursorAdapter.getCursor().getString(cursorAdapter
                            .getCursor().getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)), selectedAudioType);
                    refreshList();
                    dialog.dismiss();

                } catch (SecurityException ex) {
                    Toast.makeText(getActivity(),
                            getString(R.string.txt_write_settings),
                            Toast.LENGTH_LONG).show();
                    PermissionUtils.requestWriteSettings(getActivity());
                } catch (Exception ex) {
                    dialog.dismiss();
                    Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                    Analytics.logError(activity, "setAudioType: " + ex.getMessage());
                }
            }
        });

        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Updates only while playing; progress is in milliseconds, the unit of the maximum set in
     * bindSeekBar.
     */
    private void updateSeekBar(SeekBar seekbar) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            seekbar.setProgress(activity.mediaPlayer.getCurrentPosition());
            seekbar.invalidate();
        }
    }

    /**
     * Shows minutes and seconds, plus hours from 3600 s. 3725 s shows as "01:02:05" and 125 s as
     * "02:05".
     */
    private void updateCurrentTime(TextView currentTimeView) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            int time = activity.mediaPlayer.getCurrentPosition() / 1000;
            int secs, mins, hours;
            String timeText;
            if (time >= 3600) {
                hours = time / 3600;
                mins = (time / 60) % 60;
                secs = time % 60;
                // Locale.US keeps the digits ASCII whatever the device locale.
                timeText = String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
            } else {
                mins = (time / 60) % 60;
                secs = time % 60;
                timeText = String.format(Locale.US, "%02d:%02d", mins, secs);
            }
            currentTimeView.setText(timeText);
            currentTimeView.invalidate();
        }
    }

    /**
     * Formats the player's duration like updateCurrentTime: 3725 s shows as "01:02:05". A value
     * below zero, after the 3600 s test, falls back to AppState.getDurationText for the playing
     * file.
     */
    public void updateDuration(TextView durationView) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            int time = activity.mediaPlayer.getDuration() / 1000;
            int secs, mins, hours;
            String timeText;
            if (time >= 3600) {
                hours = time / 3600;
                mins = (time / 60) % 60;
                secs = time % 60;
                timeText = String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
            } else if (time < 0) {
                File f = new File(cursorAdapter.getPlayingPath());
                timeText = AppState.getDurationText(f);
            } else {
                mins = (time / 60) % 60;
                secs = time % 60;
                timeText = String.format(Locale.US, "%02d:%02d", mins, secs);
            }
            durationView.setText(timeText);
            durationView.invalidate();
        }
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            updateVisibleRows();
        }
    };

    /**
     * Refreshes seek bar, timer, duration and icon in each visible row, then reposts itself after
     * 300 ms. Callers remove pending posts first, so only one chain runs, and the chain continues
     * until playAt, stopPlayback, resetPlayback or the menu's play action removes it.
     */
    public void updateVisibleRows() {
        int first = listView.getFirstVisiblePosition();
        // Visible positions 10 to 14 give count 5, so the loop reads child views 0 to 4.
        int count = listView.getLastVisiblePosition() - first + 1;

        for (int i = 0; i < count; i++) {
            View v = listView.getChildAt(i);
            if (v == null) {
                continue;
            }

            SeekBar seekBar = v.findViewById(R.id.seekbar_preview);
            if (seekBar != null) {
                updateSeekBar(seekBar);
            }
            TextView timer = v.findViewById(R.id.timer_current_preview);
            if (timer != null) {
                updateCurrentTime(timer);
            }
            TextView durationView = v.findViewById(R.id.time_size_preview);
            if (durationView != null) {
                updateDuration(durationView);
            }
            ImageView img = v.findViewById(R.id.row_icon);
            // The icon is updated only for the row at selectedPosition.
            int position = listView.getPositionForView(v);
            if (img != null && position == getSelectedPosition()) {
                // While the player is in STATE_PAUSED, the selected row's icon flips on each 300 ms
                // tick. In any other state it stays visible.
                if (ControlActivity.playerState == ControlActivity.STATE_PAUSED) {
                    if (img.isShown()) {
                        img.setVisibility(View.GONE);
                    } else {
                        img.setVisibility(View.VISIBLE);
                    }
                } else {
                    img.setVisibility(View.VISIBLE);
                }
                img.invalidate();
            }
        }
        handler.postDelayed(progressUpdater, 300);
    }

    /**
     * Builds rows from the local ringtone database whose existing files match the filter in title,
     * artist or album. Matching is case- and accent-insensitive, and an empty filter keeps every
     * entry with an existing file.
     */
    Cursor buildLocalCursor(String filter) {
        try {
            String nameUnaccented = "";
            if (filter != null && filter.length() > 0) {

                try {
                    // remove accents
                    nameUnaccented = Normalizer.normalize(filter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                    nameUnaccented = filter;
                }
            }

            // Uses externalProjection's columns so the rows line up with the media store cursor in
            // the MergeCursor.
            MatrixCursor localCursor = new MatrixCursor(externalProjection);
            activity.startManagingCursor(localCursor);
            ArrayList<RingtoneInfo> allRingtone = new ArrayList<>(RingtoneDatabase.getInstance(activity).getRingtones());
            for (RingtoneInfo ringtone : allRingtone) {

                if (ringtone == null || !new File(ringtone.getPath()).exists())
                    continue;
                String title = ringtone.getTitle().toUpperCase();
                String artist = ringtone.getArtist().toUpperCase();
                String album = ringtone.getAlbum().toUpperCase();
                try {
                    // remove accents
                    title = Normalizer.normalize(title, Normalizer.Form.NFD);
                    title = title.replaceAll("[^\\p{ASCII}]", "");
                    artist = Normalizer.normalize(artist, Normalizer.Form.NFD);
                    artist = artist.replaceAll("[^\\p{ASCII}]", "");
                    album = Normalizer.normalize(album, Normalizer.Form.NFD);
                    album = album.replaceAll("[^\\p{ASCII}]", "");
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                // Both sides are uppercased and accent-stripped: filter "café" becomes "CAFE", and
                // a title "Café Song" becomes "CAFE SONG", which contains it.
                if (title.contains(nameUnaccented.toUpperCase())
                        || artist.contains(nameUnaccented.toUpperCase())
                        || album.contains(nameUnaccented.toUpperCase())
                        || nameUnaccented.isEmpty())
                    localCursor.addRow(new Object[]{
                            RingtoneDatabase.getInstance(activity).getRingtones().indexOf(ringtone),
                            ringtone.getPath(),
                            ringtone.getTitle(),
                            ringtone.getArtist(),
                            ringtone.getAlbum(),
                            ringtone.getIsRingtone(),
                            ringtone.getIsAlarm(),
                            ringtone.getIsNotification(),
                            ringtone.getIsMusic(),
                            ringtone.getContentUri(), ""
                    });
            }
            return localCursor;
        } catch (Exception ex) {
            Analytics.logError(getActivity(), "CreateCursorHide" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Tapping the playing row stops it; tapping another row plays it and starts the progress loop.
     * On failure the playing mark is cleared and the toast names m4a when the failed path ends in
     * .m4a.
     */
    private void playAt(int position) {
        activity.preparePlayer();
        handler.removeCallbacks(progressUpdater);
        try {
            Cursor c = cursorAdapter.getCursor();
            c.moveToPosition(position);
            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            if (cursorAdapter.getPlayingPath().equals(path)) {
                cursorAdapter.setPlayingPath("");
                activity.stopPlayer();
            } else {
                cursorAdapter.setPlayingPath(path);
                activity.playFile(path);
                updateVisibleRows();
            }
        } catch (Exception ignored) {
            String dataPath = cursorAdapter.getPlayingPath();
            cursorAdapter.setPlayingPath("");
            if (dataPath.toLowerCase().endsWith(".m4a")) {
                Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
            }
        }
        listView.invalidateViews();
    }

    /**
     * Stops the loop and the player and clears the playing mark, then redraws the rows.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        activity.stopPlayer();
        cursorAdapter.setPlayingPath("");
        listView.invalidateViews();
    }

    /**
     * Only while playing, sets the bar's maximum to the duration in milliseconds. Touch start and
     * touch stop both seek to the bar's position, and moving the bar in between does not seek.
     */
    public void bindSeekBar(SeekBar seekbar) {
        if (activity.mediaPlayer.isPlaying()) {
            seekbar.setMax(activity.mediaPlayer.getDuration());
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {
                    activity.seekPlayerTo(seekBar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    activity.seekPlayerTo(seekBar.getProgress());
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
            updateSeekBar(seekbar);
        }

    }

    /**
     * Like openRingtoneEditor, but opens EditSimpleActivity; the result again goes to the host
     * activity under request code 1.
     */
    private void openSimpleEditor() {
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))));
            intent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
        needsFeedback = true;
    }

    private Dialog editChoiceDialog;

    /**
     * Offers the quick editor or the full editor, replacing any choice dialog already showing;
     * each option closes the dialog after starting its editor.
     */
    private void showEditChoiceDialog() {
        if (editChoiceDialog != null && editChoiceDialog.isShowing()) {
            editChoiceDialog.dismiss();
        }
        editChoiceDialog = new Dialog(activity, R.style.Theme_Dialog);
        editChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editChoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editChoiceDialog.setContentView(R.layout.dialog_choose_edit);

        TextView rapid = editChoiceDialog.findViewById(R.id.tv_rapid);
        TextView interfaceTv = editChoiceDialog.findViewById(R.id.tv_interface);

        rapid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSimpleEditor();
                editChoiceDialog.dismiss();
            }
        });

        interfaceTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openFullEditor();
                editChoiceDialog.dismiss();
            }
        });
        editChoiceDialog.show();
    }

    /**
     * Below API 16 (JELLY_BEAN) it skips the choice and calls activity.openFullEditor directly.
     */
    private void openEditor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.openFullEditor();
        } else {
            showEditChoiceDialog();
        }
    }
}
