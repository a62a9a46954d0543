/*
 * Lists the supported audio files in the device's external MediaStore whose paths contain the
 * storage path, and lets the user play, edit, share, delete or assign each one as the default
 * ringtone, alarm or notification. Creating the view starts SdScanTask, which queries through
 * searchFiles and installs an SdCardCursorAdapter. Later search edits, reloads and resumes requery
 * through refreshList, which swaps the adapter's cursor. Row taps record selectedPosition, and
 * each row action moves the adapter's cursor back to that position before reading columns.
 * Playback runs in the hosting ControlActivity, and a Handler re-posts progressUpdater every 300
 * ms to redraw the visible rows.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.provider.MediaStore.Audio;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.oblabex.makers.ringtones.ChooseContactActivity;
import com.oblabex.makers.ringtones.EditSimpleActivity;
import com.oblabex.makers.ringtones.R;
import com.oblabex.makers.ringtones.RingtoneEditActivity;
import com.oblabex.makers.ringtones.viewpager.ControlActivity;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Acts as the click listener for the clear-search button and the reload link, and as the
 * TextWatcher of the search field. Row-level clicks go through the inner listener classes and the
 * menu listener fields.
 */
public class SdCardFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Stays null until SdScanTask's applyCursor installs it. refreshList and the reload link check
     * for null, so they do nothing useful before a scan succeeds.
     */
    private SdCardCursorAdapter adapter = null;
    /**
     * The set-as and info dialogs are kept so that reopening either one dismisses the earlier
     * instance, and so onDestroyView can dismiss them.
     */
    private Dialog advancedDialog = null;
    private Dialog infoDialog = null;
    private ControlActivity activity;
    private ListView listView;
    private TextView pleaseText;
    private AlertDialog alertDialog = null;
    /**
     * Set by editRingtone and openEditor when an editor is launched. The next onResume passes it
     * to sendProblemReport, which clears it.
     */
    private boolean pendingEdit = false;
    /**
     * Makes the resume that directly follows view creation skip refreshList, because the scan task
     * started in onCreateView is already querying.
     */
    private boolean firstResume = true;
    private TextView scanText;
    private ImageView deleteSearchButton;
    private ImageView searchButton;
    private EditText searchInput;
    private TextView noRecordsText;
    /**
     * Comes from AppState in the constructor. When it is empty, onCreateView starts no scan and
     * refreshList returns early. Otherwise searchFiles matches it anywhere in a file's path.
     */
    private String sdcardPath;
    /**
     * Kept across view destruction, so a second onCreateView returns the same tree with its
     * adapter and listeners instead of inflating a new one.
     */
    private View rootView;

    /**
     * The last entry is the quoted content URI, selected as a constant column, so each row carries
     * the URI of its table. getUriColumnIndex finds that column under either name, and getItemUri
     * and deleteCurrentFile append _ID to it.
     */
    public static final String INTERNAL_PROJECTION[] = {
            Audio.Media._ID, Audio.Media.DATA, Audio.Media.TITLE,
            Audio.Media.ARTIST, Audio.Media.ALBUM,
            Audio.Media.IS_RINGTONE, Audio.Media.IS_ALARM,
            Audio.Media.IS_NOTIFICATION, Audio.Media.IS_MUSIC,
            "\"" + Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    /**
     * Used by queryAudio while the artist/album setting is on. DISPLAY_NAME is added because
     * showItemMenu reads it for every row.
     */
    public static final String EXTERNAL_PROJECTION[] = {
            Audio.Media._ID, Audio.Media.DATA, Audio.Media.TITLE,
            Audio.Media.ARTIST, Audio.Media.ALBUM,
            Audio.Media.IS_RINGTONE, Audio.Media.IS_ALARM,
            Audio.Media.IS_NOTIFICATION, Audio.Media.IS_MUSIC,
            "\"" + Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            Audio.Media.DISPLAY_NAME
    };
    /**
     * Same as EXTERNAL_PROJECTION without ARTIST and ALBUM. queryAudio uses it when the setting is
     * off, which is the state after a query has failed with IllegalArgumentException.
     */
    public static final String LIGHT_PROJECTION[] = {
            Audio.Media._ID, Audio.Media.DATA, Audio.Media.TITLE,
            Audio.Media.IS_RINGTONE, Audio.Media.IS_ALARM,
            Audio.Media.IS_NOTIFICATION, Audio.Media.IS_MUSIC,
            "\"" + Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            Audio.Media.DISPLAY_NAME
    };

    /**
     * Leaves activity and sdcardPath null. The system uses this constructor when it recreates the
     * fragment, and onCreateView then closes the host activity instead of building a list.
     */
    public SdCardFragment() {
    }


    /**
     * The host activity is stored here because playback, dialogs and content queries all go
     * through it instead of getActivity().
     */
    public SdCardFragment(ControlActivity activity) {
        this.activity = activity;
        sdcardPath = AppState.getStoragePath();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment made by the no-argument constructor has no host reference, so the hosting
        // activity is finished with no transition animation and no view is returned.
        if (activity == null) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            return null;
        }
        // A view can have only one parent, so the cached tree is detached from its old container
        // before it is returned for reuse.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
            return rootView;
        }
        // Reset here because a fresh view is followed by a scan, and the next onResume must not
        // requery as well.
        firstResume = true;
        rootView = inflater.inflate(R.layout.activity_sdcard, container, false);
        scanText = rootView.findViewById(R.id.tv_scan);
        // The reload label is underlined through HTML markup so that it looks like a link. Clicks
        // on it reach onClick under R.id.tv_scan.
        scanText.setText(Html.fromHtml("<u>" + getResources().getString(R.string.sd_reload) + "</u>"));
        scanText.setOnClickListener(this);
        listView = rootView.findViewById(R.id.list_view);

        deleteSearchButton = rootView.findViewById(R.id.btn_delete_search);
        deleteSearchButton.setOnClickListener(this);
        searchButton = rootView.findViewById(R.id.btn_search);
        searchInput = rootView.findViewById(R.id.search_filter_main_ui);
        // The search field may be missing from the layout. Without it no TextWatcher is attached,
        // but refreshList and onClick still read it.
        if (searchInput != null) {
            searchInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchInput.addTextChangedListener(this);
        }
        noRecordsText = rootView.findViewById(R.id.text_no_records);
        ((TextView) rootView.findViewById(R.id.tv_reload_hide)).setText("(" + getResources().getString(R.string.reload_note) + ")");
        pleaseText = rootView.findViewById(R.id.tv_please);
        // With no storage path there is nothing to match against, so the list stays empty and the
        // adapter stays null.
        if (!sdcardPath.isEmpty()) {
            startScan();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first, so a feedback mail is offered as soon as the user returns from an editor
        // launched by this fragment.
        sendProblemReport();
        // Redraws the rows so that play and stop icons reflect any player change made while the
        // fragment was away.
        listView.invalidateViews();
        if (firstResume) {
            firstResume = false;
        } else {
            // Every resume after the first requeries, so files created or deleted while the
            // fragment was away appear or disappear.
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback and its progress updates stop when the fragment leaves the foreground, and the
        // playing row is cleared.
        activity.stopPlayer();
        clearSelection();
    }

    private void startScan() {
        // Only MEDIA_MOUNTED starts a scan. Read-only, shared and every other state show the same
        // error dialog, and its OK button closes the activity.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            SdScanTask scanTask = new SdScanTask();
            // The MediaStore query runs on a background thread, and the adapter is installed on
            // the main thread in applyCursor.
            scanTask.execute(new Void[0]);
        } else {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        }
    }

    private void sendProblemReport() {
        // Offers a feedback mail through FeedbackMailer after each return from an editor, unless
        // feedback is turned off in settings.
        if (pendingEdit && !SettingsUtils.isFeedbackDisabled(getActivity())) {
            String email = "feedback@mail.example";
            String subject = getResources().getString(R.string.app_name_ver28) + " ringtonemaker1" + getString(R.string.name_version_code);
            FeedbackMailer.send(activity, 1, email, subject);
        }
        // Cleared in every case, so at most one mail is offered per launched editor, and none at
        // all when feedback is disabled.
        pendingEdit = false;
    }

    /**
     * Type 21 opens the set-as dialog and type 22 opens the file-info dialog, both for the row at
     * selectedPosition. Any other value does nothing.
     */
    private void showDialog(int type) {
        String title;
        String ext;
        String path;
        switch (type) {
            case 21:
                if (advancedDialog != null) advancedDialog.dismiss();
                Cursor setAsCursor = adapter.getCursor();
                // An empty or missing cursor returns before the earlier set-as dialog would be
                // replaced. That dialog has already been dismissed at this point.
                if (setAsCursor == null || setAsCursor.getCount() < 1) return;
                setAsCursor.moveToPosition(getSelectedPosition());
                title = setAsCursor.getString(setAsCursor.getColumnIndexOrThrow(Audio.Media.TITLE));
                // Same codes as setAudioType's type: 3 ringtone, 1 alarm, 2 notification, 0 music.
                // When several flags are set, ringtone wins, then alarm, then notification.
                int audioType = 0;
                if (setAsCursor.getInt(setAsCursor.getColumnIndexOrThrow(Audio.Media.IS_RINGTONE)) != 0) {
                    audioType = 3;
                } else if (setAsCursor.getInt(setAsCursor.getColumnIndexOrThrow(Audio.Media.IS_ALARM)) != 0) {
                    audioType = 1;
                } else if (setAsCursor.getInt(setAsCursor.getColumnIndexOrThrow(Audio.Media.IS_NOTIFICATION)) != 0) {
                    audioType = 2;
                } else if (setAsCursor.getInt(setAsCursor.getColumnIndexOrThrow(Audio.Media.IS_MUSIC)) != 0) {
                    audioType = 0;
                }
                advancedDialog = showSetAsDialog(title, audioType);
                break;
            case 22:
                if (infoDialog != null) infoDialog.dismiss();
                Cursor infoCursor = adapter.getCursor();
                infoCursor.moveToPosition(getSelectedPosition());
                title = infoCursor.getString(infoCursor.getColumnIndexOrThrow(Audio.Media.TITLE));
                path = infoCursor.getString(infoCursor.getColumnIndexOrThrow(Audio.Media.DATA));
                // Takes the text after the last dot. For example, "/music/a.b.mp3" gives "mp3". A
                // path with no dot gives lastIndexOf -1, so the whole path becomes the format.
                ext = path.substring(path.lastIndexOf(".") + 1, path.length());
                File file = new File(path);
                String sizeCount = "0.00MB";
                if (file.exists()) {
                    double length = file.length();
                    // Divides by 1024 * 1024. For example, 3,145,728 bytes gives 3.0 and shows
                    // "3.00 M". A file missing on disk keeps the "0.00MB" text.
                    length = length / 1048576;
                    sizeCount = String.format(Locale.getDefault(), "%.2f M", length);
                }
                infoDialog = showFileInfoDialog(title, ext, sizeCount, path);
                break;
        }
    }

    /**
     * Row-menu actions are fields so that showItemMenu can attach them to a newly built dialog
     * each time. Each acts on the row at selectedPosition.
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the row menu before the editor chooser or the full editor opens over it.
            menuDialog.dismiss();
            showEditMenu();
        }
    };

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            try {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(getSelectedPosition());
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
                File outFile = new File(fileName);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The stream is the URI from AppState.getShareUri, with grant flags so the
                // receiving app can open it. The MIME type is always audio/mpeg whatever the
                // extension.
                intent.putExtra(android.content.Intent.EXTRA_STREAM, AppState.getShareUri(activity, outFile));
                intent.setType("audio/mpeg");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            } catch (Exception e) {
                Analytics.logError(getActivity(), "ShareSDCard: " + e.getMessage());
            }
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            askDelete();
        }
    };

    /**
     * Makes the file the default ringtone through setAudioType code 3, then requeries so the row
     * shows its new flags.
     */
    View.OnClickListener ringtoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            try {
                String absPath = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(Audio.Media.DATA));
                setAudioType(absPath, 3);
                Toast.makeText(activity, R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
                refreshList();
                // Reached only on success, so the menu stays open when the write-settings
                // permission is missing and the user is sent to grant it.
                menuDialog.dismiss();
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                PermissionUtils.requestWriteSettings(getActivity());
            } catch (Exception e) {
                menuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                Analytics.logError(activity, "setAudioType: " + e.getMessage());
            }
        }
    };
    /**
     * Same flow as ringtoneListener with code 2, making the file the default notification sound.
     */
    View.OnClickListener notificationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            try {
                String absPath = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(Audio.Media.DATA));
                setAudioType(absPath, 2);
                Toast.makeText(activity, R.string.changed_noti_toast, Toast.LENGTH_SHORT).show();
                refreshList();
                menuDialog.dismiss();
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                PermissionUtils.requestWriteSettings(getActivity());
            } catch (Exception e) {
                menuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                Analytics.logError(activity, "setAudioType: " + e.getMessage());
            }
        }
    };

    /**
     * Flags the file as a ringtone in MediaStore and clears its other flags, leaving the system
     * defaults alone, before opening the contact chooser for it.
     */
    View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without the contacts permission the method returns before the menu is dismissed, so
            // the menu stays open.
            if (!PermissionUtils.checkContactsPermission(getActivity())) return;
            menuDialog.dismiss();
            final Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            String selectedPath = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(Audio.Media.DATA));

            {
                ContentValues content = new ContentValues();
                // Picks the MediaStore table for the path, finds the row whose DATA equals the
                // path, and updates the flags only when such a row exists.
                Uri tempUri = Audio.Media.getContentUriForPath(selectedPath);
                final String selection = MediaStore.MediaColumns.DATA + "=?";
                final String[] selectionArgs = new String[]{selectedPath};
                Cursor cur = activity.getContentResolver().query(tempUri, null, selection, selectionArgs, null);
                if (cur.moveToFirst() && cur.getCount() > 0) {
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    content.put(MediaStore.Audio.Media.IS_ALARM, false);
                    content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    activity.getContentResolver().update(tempUri, content, selection, selectionArgs);
                    if (adapter.getCursor().isFirst()) {
                        adapter.getCursor().moveToNext();
                    }
                }
                cur.close();
            }
            // The chooser gets the item URI built from the row's URI column and _ID, not the file
            // path.
            openContactChooser(null);
        }
    };

    /**
     * The settings entry opens the set-as dialog through showDialog(21). The info entry opens the
     * details dialog through showDialog(22).
     */
    View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            showDialog(21);
        }
    };
    View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            showDialog(22);
        }
    };
    /**
     * Same flow as ringtoneListener with code 1, making the file the default alarm.
     */
    View.OnClickListener alarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            try {
                String absPath = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(Audio.Media.DATA));
                setAudioType(absPath, 1);
                Toast.makeText(activity, R.string.default_alarm_success_message, Toast.LENGTH_SHORT).show();
                refreshList();
                menuDialog.dismiss();
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                PermissionUtils.requestWriteSettings(getActivity());
            } catch (Exception e) {
                menuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                Analytics.logError(activity, "setAudioType: " + e.getMessage());
            }
        }
    };

    /**
     * Toggles playback of the selected row: the file already playing is stopped, and any other
     * file starts with progress updates. playItem follows the same logic for a given position.
     */
    View.OnClickListener listenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            activity.preparePlayer();
            // Cancels the pending progress tick first, so at most one update chain runs after a
            // new file starts.
            handler.removeCallbacks(progressUpdater);
            try {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(getSelectedPosition());
                String sourceFile = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
                if (adapter.getPlayingPath().equals(sourceFile)) {
                    adapter.setPlayingPath("");
                    activity.stopPlayer();
                } else {
                    adapter.setPlayingPath(sourceFile);
                    activity.playFile(sourceFile);
                    startProgressUpdates();
                }
            } catch (Exception e) {
                // When playback fails the playing path is cleared, and m4a files get their own
                // error message.
                String curFile = adapter.getPlayingPath();
                adapter.setPlayingPath("");
                if (curFile.toLowerCase().endsWith(".m4a")) {
                    Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                }
            }
            // Redraws all rows so that the play icon and progress widgets follow the new playing
            // path.
            listView.invalidateViews();
        }
    };

    /**
     * Starts ChooseContactActivity with request code 2 and the row's content URI as data. Launch
     * errors are ignored, and the method returns true in every case.
     */
    private boolean openContactChooser(MenuItem item) {
        try {
            // getItemUri returns null when neither URI column name is found, and the intent then
            // carries no data.
            Intent intent = new Intent(Intent.ACTION_EDIT, getItemUri());
            intent.setClassName(activity.getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Builds the delete prompt from the row's flags with the same priority as the set-as dialog:
     * ringtone, then alarm, then notification, then music. With no flag set the generic audio
     * message is used.
     */
    private void askDelete() {
        Cursor cursorDel = adapter.getCursor();
        cursorDel.moveToPosition(getSelectedPosition());
        int messageId = R.string.del_audio;
        if (cursorDel.getInt(cursorDel.getColumnIndexOrThrow(Audio.Media.IS_RINGTONE)) != 0) {
            messageId = R.string.del_ring;
        } else if (cursorDel.getInt(cursorDel.getColumnIndexOrThrow(Audio.Media.IS_ALARM)) != 0) {
            messageId = R.string.del_alarm;
        } else if (cursorDel.getInt(cursorDel.getColumnIndexOrThrow(Audio.Media.IS_NOTIFICATION)) != 0) {
            messageId = R.string.del_noti;
        } else if (cursorDel.getInt(cursorDel.getColumnIndexOrThrow(Audio.Media.IS_MUSIC)) != 0) {
            messageId = R.string.del_music;
        }
        showDeleteDialog(getResources().getText(messageId));
    }

    /**
     * The dialog cannot be cancelled, and its only button closes the host activity. Every error
     * shown here therefore ends the screen.
     */
    private void showErrorDialog(CharSequence message) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getText(R.string.error))
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens RingtoneEditActivity with the file path parsed as the intent data, started from the
     * host activity with request code 1, so the result goes to that activity.
     */
    public void editRingtone() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(
                    Intent.ACTION_EDIT, Uri.parse(cursor.getString(
                    cursor.getColumnIndexOrThrow(Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
        // Set even when the launch threw, so the next resume still offers the feedback mail.
        pendingEdit = true;
    }

    /**
     * Both branches query the external audio table in the default sort order. Only the projection
     * depends on the artist/album setting.
     */
    private Cursor queryAudio(String whereClause, String[] whereArgs) {
        if (SettingsUtils.showArtistAlbum(getActivity()))
            return activity.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                    EXTERNAL_PROJECTION, whereClause, whereArgs, Audio.Media.DEFAULT_SORT_ORDER);
        else
            return activity.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                    LIGHT_PROJECTION, whereClause, whereArgs, Audio.Media.DEFAULT_SORT_ORDER);
    }

    // Supported audio files under the storage path, optionally matched by name, title,
    // artist or album, both as typed and with accents stripped.
    Cursor searchFiles(String filter) {
        // Bind arguments in the same order as the ? placeholders that the WHERE text gains below.
        ArrayList<String> likes = new ArrayList<>();
        String where = "(";
        // With two extensions, for example mp3 and ogg, the loop builds "((_data LIKE ?) OR (_data
        // LIKE ?)" and adds "%.mp3" and "%.ogg". SQLite's LIKE ignores ASCII case, so ".MP3" also
        // matches.
        for (String fileExt : AudioFormats.getExtensions()) {
            likes.add("%." + fileExt);
            if (where.length() > 1) where += " OR ";
            where += "(" + Audio.Media.DATA + " LIKE ?)";
        }
        where = "(" + where + ")) AND (" + Audio.Media.DATA + " NOT LIKE ?)";
        // Paths containing this scratch directory are excluded even when their extension matches.
        likes.add("%espeak-data/scratch%");
        // A contains-match, not a prefix match: any path with the storage path anywhere in it
        // passes. An underscore or percent sign in that path also acts as a LIKE wildcard.
        final String searchPath = "%" + sdcardPath + "%";
        where = "(" + where + " AND (" + Audio.Media.DATA + " LIKE ?))";
        likes.add(searchPath);
        // A null or empty filter adds no name condition, so every supported file under the path is
        // listed.
        if (filter != null && filter.length() > 0) {
            // NFD splits accented letters into a base letter plus a combining mark, and dropping
            // non-ASCII removes the marks, so "café" becomes "%cafe%". A filter made only of
            // non-ASCII characters becomes "%%".
            final String strippedPattern = "%" + Normalizer.normalize(filter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "") + "%";
            final String rawPattern = "%" + filter + "%";
            where = "(" + where + " AND ((" + Audio.Media.DISPLAY_NAME + " LIKE ?)" +
                    " OR (" + Audio.Media.TITLE + " LIKE ?)" +
                    " OR (" + Audio.Media.ARTIST + " LIKE ?)" +
                    " OR (" + Audio.Media.ALBUM + " LIKE ?)" +
                    " OR (" + Audio.Media.DISPLAY_NAME + " LIKE ?)" +
                    " OR (" + Audio.Media.TITLE + " LIKE ?)" +
                    " OR (" + Audio.Media.ARTIST + " LIKE ?)" +
                    " OR (" + Audio.Media.ALBUM + " LIKE ?)))";
            // Four raw patterns and then four stripped ones, matching the order of the eight LIKE
            // placeholders above: display name, title, artist, album, twice.
            likes.add(rawPattern);
            likes.add(rawPattern);
            likes.add(rawPattern);
            likes.add(rawPattern);
            likes.add(strippedPattern);
            likes.add(strippedPattern);
            likes.add(strippedPattern);
            likes.add(strippedPattern);
        }
        return queryAudio(where, likes.toArray(new String[likes.size()]));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == null || s.toString().isEmpty()) {
            deleteSearchButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            deleteSearchButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        SearchHistory.save(getActivity(), searchInput.getText().toString());
        refreshList();
    }

    /**
     * Replaces the adapter's cursor with a new filtered query for the current search text.
     * changeCursor closes the old cursor.
     */
    public void refreshList() {
        if (adapter == null) return;
        if (sdcardPath.isEmpty()) return;
        try {
            adapter.changeCursor(new FilteredCursor(searchFiles(searchInput.getText().toString()), true));
        } catch (Exception e) {
            // An IllegalArgumentException turns the artist/album setting off and retries once with
            // LIGHT_PROJECTION. If the retry also fails, the error is logged and rethrown.
            if (e instanceof IllegalArgumentException) {
                // When the fragment is detached, the IllegalArgumentException is dropped and the
                // old cursor stays in place.
                if (getActivity() != null) {
                    SettingsUtils.setShowArtistAlbum(activity, false);
                    if (adapter != null) {
                        try {
                            adapter.changeCursor(new FilteredCursor(searchFiles(searchInput.getText().toString()), true));
                        } catch (Exception ee) {
                            Analytics.logError(getActivity(), "SDCard:" + ee.getMessage());
                            throw ee;
                        }
                    }
                }
            } else {
                Analytics.logError(getActivity(), "SDCard2:" + e.getMessage());
                throw e;
            }
        }
        if (adapter.getCount() > 4) {
            pleaseText.setVisibility(View.GONE);
        } else {
            pleaseText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the search, hides the keyboard and requeries. Setting empty text also fires
            // the TextWatcher, which saves and requeries as well.
            case R.id.btn_delete_search:
                searchButton.setVisibility(View.VISIBLE);
                searchInput.setHint(getString(R.string.common_str_search));
                searchInput.setText("");
                searchInput.clearFocus();
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                refreshList();
                break;
            case R.id.tv_scan:
                // Before any scan has installed an adapter, the reload link only shows a zero
                // count in the hint.
                if (adapter == null) {
                    String defaultSearch = activity.getString(R.string.sc_tv_found) + " " + activity.getString(R.string.sc_tv_music) + " 0";
                    searchInput.setHint(String.format(defaultSearch));
                    break;
                }
                searchInput.setText("");
                refreshList();
                // After the requery, the hint ends with the number of listed rows, for example "…
                // 12 " for twelve files.
                String defaultSearch = activity.getString(R.string.sc_tv_found) + " " + activity.getString(R.string.sc_tv_music) + " %1d ";

                searchInput.setHint(String.format(defaultSearch, adapter.getCount()));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
    }

    /**
     * Set by the set-as dialog from its preselected radio and then by its radio group, with
     * setAudioType's codes.
     */
    private int radioType = 0;

    // type: 0 music, 1 alarm, 2 notification, 3 ringtone
    private void setAudioType(String absPath, int type) {
        // Finds the MediaStore row whose DATA equals the path. When there is none, nothing changes
        // and no error is raised.
        final ContentValues content = new ContentValues();
        Uri tempUri = Audio.Media.getContentUriForPath(absPath);
        final String selection = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[]{absPath};
        Cursor cur = activity.getContentResolver().query(tempUri, null, selection, selectionArgs, null);
        if (cur.moveToFirst() && cur.getCount() > 0) {
            // The first column of the full-row query is taken as the row id and later appended to
            // the table URI.
            String id = cur.getString(0);
            // Closed here because only the id is still needed. The else branch closes the cursor
            // when no row matched.
            cur.close();
            // Each code sets exactly one of the four flags and clears the other three, so a file
            // holds a single role afterwards. Codes outside 0 to 3 put no values.
            switch (type) {
                case 2:
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    content.put(MediaStore.Audio.Media.IS_ALARM, false);
                    content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 1:
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    content.put(MediaStore.Audio.Media.IS_ALARM, true);
                    content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 0:
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    content.put(MediaStore.Audio.Media.IS_ALARM, false);
                    content.put(MediaStore.Audio.Media.IS_MUSIC, true);
                    break;
                case 3:
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    content.put(MediaStore.Audio.Media.IS_ALARM, false);
                    content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
            }
            activity.getContentResolver().update(tempUri, content, selection, selectionArgs);
            Uri newUri = ContentUris.withAppendedId(tempUri, Long.valueOf(id));
            // Codes 1 to 3 also make the file the system default for that role. This writes system
            // settings, and the SecurityException it can raise is caught by every caller. Code 0
            // only changes the flags.
            switch (type) {
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(activity,
                            RingtoneManager.TYPE_NOTIFICATION, newUri);
                    break;
                case 3:
                    RingtoneManager.setActualDefaultRingtoneUri(activity,
                            RingtoneManager.TYPE_RINGTONE, newUri);
                    break;
                case 1:
                    RingtoneManager.setActualDefaultRingtoneUri(activity,
                            RingtoneManager.TYPE_ALARM, newUri);
                    break;
            }
            if (adapter.getCursor().isFirst()) {
                adapter.getCursor().moveToNext();
            }
        } else {
            cur.close();
        }
    }

    /**
     * Tries the internal URI before the external one, each by its bare name and then with quotes,
     * because the constant column may carry either name. Returns -1 when neither is found.
     */
    private int getUriColumnIndex(Cursor cursor) {
        for (String uriString : Arrays.asList(Audio.Media.INTERNAL_CONTENT_URI.toString(),
                Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            int uriIndex = cursor.getColumnIndex(uriString);
            if (uriIndex >= 0) {
                return uriIndex;
            } else {
                uriIndex = cursor.getColumnIndex("\"" + uriString + "\"");
                if (uriIndex >= 0) {
                    return uriIndex;
                }
            }
        }

        return -1;
    }

    private Uri getItemUri() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        int uriIndex = getUriColumnIndex(cursor);
        if (uriIndex == -1) return null;
        return Uri.parse(cursor.getString(uriIndex) + "/"
                + cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media._ID)));
    }

    /**
     * Deletes the file first and, only once it is gone, the MediaStore row. A provider exception
     * on the row delete is only printed. The list is then requeried.
     */
    private void deleteCurrentFile() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        String sourceFile = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
        int uriIndex = getUriColumnIndex(cursor);
        // Without a URI column nothing is deleted, and the error dialog closes the activity.
        if (uriIndex == -1) {
            showErrorDialog(getResources().getText(R.string.del_failed));
            return;
        }
        // When File.delete fails, the MediaStore row is left in place and the same error dialog is
        // shown.
        if (!(new File(sourceFile)).delete()) {
            showErrorDialog(getResources().getText(R.string.del_failed));
            return;
        }
        try {
            activity.getContentResolver().delete(Uri.parse(cursor.getString(uriIndex) + "/"
                    + cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media._ID))), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor.isFirst()) {
            cursor.moveToNext();
        }
        // Redraws the rows and then requeries, so the deleted file disappears from the list.
        listView.invalidateViews();
        refreshList();
    }

    /**
     * Shared by all row-menu listeners, which dismiss it. showDeleteDialog also dismisses it after
     * a delete, so it must not be null there.
     */
    Dialog menuDialog = null;
    /**
     * The row that every menu action, the set-as OK button and the editors act on. Set by
     * showItemMenu, PlayClickListener, EditClickListener and ItemClickListener.
     */
    private int selectedPosition;

    private Dialog showItemMenu(View view) {
        // Only one row menu is shown at a time: an open one is dismissed before a new one is
        // built.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        menuDialog = new Dialog(activity, R.style.Theme_Dialog);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.setContentView(R.layout.dialog_menu_select_activity);
        Cursor cursor = adapter.getCursor();
        // getPositionForView returns -1 for a view that is not in the list. The check below then
        // returns null and shows no menu.
        selectedPosition = listView.getPositionForView(view);
        if (cursor == null || cursor.getCount() < 1 || selectedPosition < 0 || cursor.getCount() < selectedPosition) {
            return null;
        }
        // Moves the cursor to the recorded row before the title and display name are read.
        cursor.moveToPosition(getSelectedPosition());
        ((TextView) menuDialog.findViewById(R.id.dialog_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.TITLE)));
        LinearLayout edit = menuDialog.findViewById(R.id.dialog_edit);
        LinearLayout shareFile = menuDialog.findViewById(R.id.dialog_share);
        LinearLayout delete = menuDialog.findViewById(R.id.dialog_delete);
        LinearLayout setRingtone = menuDialog.findViewById(R.id.dialog_set_ringtone);
        LinearLayout setContact = menuDialog.findViewById(R.id.dialog_contact);
        LinearLayout setNotification = menuDialog.findViewById(R.id.dialog_set_notification);
        RelativeLayout settings = menuDialog.findViewById(R.id.dialog_settings);
        ((TextView) menuDialog.findViewById(R.id.dialog_name)).setText(cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME)));
        LinearLayout listen = menuDialog.findViewById(R.id.dialog_listen);
        LinearLayout setAlarm = menuDialog.findViewById(R.id.dialog_alarm);
        TextView details = menuDialog.findViewById(R.id.dialog_info);
        details.setText(Html.fromHtml("<u>" + getResources().getString(R.string.detail) + "</u>"));
        TextView typeChoose = menuDialog.findViewById(R.id.tv_type);
        // Lists the four roles that the set-as dialog offers, in the order music, ringtone,
        // notification, alarm.
        String typeText = "(" + getString(R.string.type_music) + ", " + getString(R.string.type_ringtone)
                + ", " + getString(R.string.type_notification) + ", " + getString(R.string.type_alarm) + ")";
        typeChoose.setText(typeText);
        edit.setOnClickListener(editListener);
        shareFile.setOnClickListener(shareListener);
        delete.setOnClickListener(deleteListener);
        setRingtone.setOnClickListener(ringtoneListener);
        setContact.setOnClickListener(contactListener);
        setNotification.setOnClickListener(notificationListener);
        settings.setOnClickListener(settingsListener);
        details.setOnClickListener(infoListener);
        listen.setOnClickListener(listenListener);
        setAlarm.setOnClickListener(alarmListener);
        menuDialog.show();
        return menuDialog;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Each value is shown after its localized label. The format is upper-cased, so "mp3" shows as
     * "MP3".
     */
    private Dialog showFileInfoDialog(String name, String type, String size, String path) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_information_item);

        TextView nameView = dialog.findViewById(R.id.name_file);
        TextView typeView = dialog.findViewById(R.id.type_file);
        TextView sizeView = dialog.findViewById(R.id.size_file);
        TextView pathView = dialog.findViewById(R.id.path_file);

        nameView.setText(getResources().getString(R.string.tv_title) + name);
        typeView.setText(getResources().getString(R.string.tv_format) + type.toUpperCase());
        sizeView.setText(getResources().getString(R.string.tv_size) + size);

        pathView.setText(getResources().getString(R.string.tv_path) + path);

        TextView btn = dialog.findViewById(R.id.btn_close);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * OK deletes the selected file and then closes this dialog and the row menu. Cancel closes
     * only this dialog.
     */
    private Dialog showDeleteDialog(CharSequence message) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_item);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(message);
        ((TextView) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrentFile();
                dialog.dismiss();
                menuDialog.dismiss();
            }
        });
        ((TextView) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    private Dialog showSetAsDialog(String title, int type) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_advanced_item);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        final RadioGroup radiosGroup = dialog.findViewById(R.id.rad_group_set_file);

        int radioId;

        // Preselects the radio for the row's current role. Any code other than 1 to 3 selects
        // music.
        if (type == 1) {
            radioId = R.id.rad_button_alarm;
        } else if (type == 2) {
            radioId = R.id.rad_button_notification;
        } else if (type == 3) {
            radioId = R.id.rad_button_ringtone;
        } else {
            radioId = R.id.rad_button_music;
        }
        // The radio is checked before the listener is attached, so the preselection fires no
        // callback, and radioType is set directly on the next line.
        radiosGroup.check(radioId);
        radioType = (type >= 1 && type <= 3) ? type : 0;
        radiosGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rad_button_music) {
                    radioType = 0;
                } else if (checkedId == R.id.rad_button_alarm) {
                    radioType = 1;
                } else if (checkedId == R.id.rad_button_notification) {
                    radioType = 2;
                } else if (checkedId == R.id.rad_button_ringtone) {
                    radioType = 3;
                }
            }
        });
        ((TextView) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK applies the radio choice that is current when it is tapped, through
                // setAudioType, and then requeries.
                Cursor cursor = adapter.getCursor();
                if (cursor == null || cursor.getCount() < 1) {
                    return;
                }
                cursor.moveToPosition(getSelectedPosition());
                try {
                    String absPath = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(Audio.Media.DATA));
                    setAudioType(absPath, radioType);
                    refreshList();
                    // The dialog stays open on SecurityException, so the user can grant
                    // write-settings access and tap OK again.
                    dialog.dismiss();
                } catch (SecurityException e) {
                    Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                    PermissionUtils.requestWriteSettings(getActivity());
                } catch (Exception e) {
                    dialog.dismiss();
                    Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                    Analytics.logError(activity, "setAudioType: " + e.getMessage());
                }
            }
        });
        ((TextView) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Keeps the row view it was built for and resolves that view's list position when clicked,
     * then plays that row.
     */
    class PlayClickListener implements OnClickListener {
        View view;

        PlayClickListener(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            // selectedPosition is updated even when the cursor check below then returns without
            // playing.
            selectedPosition = listView.getPositionForView(this.view);
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            playItem(selectedPosition);
        }
    }

    /**
     * Toggles playback at a given position: tapping the file already playing stops it, and any
     * other file replaces the current one and starts the progress ticks.
     */
    private void playItem(int position) {
        activity.preparePlayer();
        handler.removeCallbacks(progressUpdater);
        try {
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String sourceFile = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
            // An empty playing path means nothing is playing, so the first tap on any row takes
            // the play branch.
            if (adapter.getPlayingPath().equals(sourceFile)) {
                adapter.setPlayingPath("");
                activity.stopPlayer();
            } else {
                adapter.setPlayingPath(sourceFile);
                activity.playFile(sourceFile);
                startProgressUpdates();
            }
        } catch (Exception e) {
            // If playFile threw, the path read here is the one just set, so the m4a check concerns
            // the file that failed. A failure before that point reads the previous path.
            String curFile = adapter.getPlayingPath();
            adapter.setPlayingPath("");
            if (curFile.toLowerCase().endsWith(".m4a")) {
                Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
            }
        }
        listView.invalidateViews();
    }

    /**
     * Stops the player and clears the playing row. Unlike clearSelection, it also stops the player
     * itself.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        activity.stopPlayer();
        adapter.setPlayingPath("");
        listView.invalidateViews();
    }

    /**
     * Cancels the progress ticks and clears the playing row, but leaves the player alone. It
     * tolerates a null adapter, since onPause can run before a scan has finished.
     */
    public void clearSelection() {
        handler.removeCallbacks(progressUpdater);
        if (adapter != null) adapter.setPlayingPath("");
        listView.invalidateViews();
    }

    class EditClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            final Cursor cursor = adapter.getCursor();
            selectedPosition = listView.getPositionForView(view);
            // Returns when the cursor is empty or the view is not in the list, before any cursor
            // move.
            if (cursor == null || cursor.getCount() < 1 ||
                    selectedPosition < 0 || cursor.getCount() < selectedPosition) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            showEditMenu();
        }
    }

    /**
     * Progress is in milliseconds, the same unit as the maximum that setupSeekBar sets from the
     * duration. Nothing is updated while the player is paused or missing.
     */
    private void updateSeekBar(SeekBar seekbar) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            seekbar.setProgress(activity.mediaPlayer.getCurrentPosition());
            seekbar.invalidate();
        }
    }

    private void updateCurrentTime(TextView curTime) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            // Whole seconds split into parts. For example, 3,725,000 ms gives 3725 s, which shows
            // as "01:02:05", and 65,000 ms shows as "01:05". Locale.US keeps the digits ASCII.
            int curInSeconds = activity.mediaPlayer.getCurrentPosition() / 1000;
            int hours = curInSeconds / 3600;
            int mins = (curInSeconds / 60 % 60);
            int secs = curInSeconds % 60;
            String timeText = (hours > 0)
                    ? String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs)
                    : String.format(Locale.US, "%02d:%02d", mins, secs);

            curTime.setText(timeText);
            curTime.invalidate();
        }
    }

    public void updateDuration(TextView txtDuration) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            // Uses the same split as updateCurrentTime on the track length. For example, 245,000
            // ms shows as "04:05".
            int durationInSeconds = activity.mediaPlayer.getDuration() / 1000;
            int hours = durationInSeconds / 3600;
            int mins = (durationInSeconds / 60 % 60);
            int secs = durationInSeconds % 60;
            String timeText = (hours > 0)
                    ? String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs)
                    : String.format(Locale.US, "%02d:%02d", mins, secs);

            txtDuration.setText(timeText);
            txtDuration.invalidate();
        }
    }

    // Refreshes the visible rows every 300 ms while playing.
    private void startProgressUpdates() {
        // getChildAt takes indexes relative to the first visible row, so counting from zero visits
        // exactly the visible rows.
        final int firstItem = listView.getFirstVisiblePosition();
        final int lastItem = listView.getLastVisiblePosition();
        final int count = lastItem - firstItem + 1;
        View view;
        for (int i = 0; i < count; i++) {
            view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            SeekBar seekBar = view.findViewById(R.id.seekbar_preview);
            if (seekBar != null) {
                updateSeekBar(seekBar);
            }
            TextView currentTimeText = view.findViewById(R.id.timer_current_preview);
            if (currentTimeText != null) {
                updateCurrentTime(currentTimeText);
            }
            TextView durationText = view.findViewById(R.id.time_size_preview);
            if (durationText != null) {
                updateDuration(durationText);
            }
            ImageView icon = view.findViewById(R.id.row_icon);
            // Only the row at selectedPosition gets its icon changed. The other rows keep theirs.
            final int currPos = listView.getPositionForView(view);
            if (icon != null && currPos == getSelectedPosition()) {
                // Blink the icon of the selected row in this player state
                if (ControlActivity.playerState == ControlActivity.STATE_PAUSED) {
                    // Each 300 ms tick flips the icon, so it blinks with a 600 ms period while the
                    // player is paused.
                    if (icon.isShown()) {
                        icon.setVisibility(View.GONE);
                    } else {
                        icon.setVisibility(View.VISIBLE);
                    }
                } else {
                    icon.setVisibility(View.VISIBLE);
                }
                icon.invalidate();
            }
        }
        // Re-posts itself on every call, even when nothing plays. The chain ends only through
        // removeCallbacks in playItem, listenListener, stopPlayback or clearSelection.
        handler.postDelayed(progressUpdater, 300);
    }

    /**
     * Only while playing: sets the maximum to the duration in milliseconds, and seeks when a drag
     * starts and when it ends. Progress changes during the drag do not seek.
     */
    public void setupSeekBar(SeekBar seekbar) {
        if (activity.mediaPlayer.isPlaying()) {
            seekbar.setMax(activity.mediaPlayer.getDuration());
            seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seek) {
                    activity.seekPlayerTo(seek.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) {
                    activity.seekPlayerTo(seek.getProgress());
                }

                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromuser) {
                }
            });
            updateSeekBar(seekbar);
        }
    }

    /**
     * Row-level menu button: opens the item menu for the row that holds the clicked view.
     */
    class MenuClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            showItemMenu(view);
        }
    }

    /**
     * Row-level stop button: stops playback and clears the playing row.
     */
    class StopClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            stopPlayback();
        }
    }

    /**
     * Same launch as editRingtone but with EditSimpleActivity, again with request code 1, and it
     * also sets pendingEdit.
     */
    private void openEditor() {
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(
                    Intent.ACTION_EDIT, Uri.parse(cursor.getString(
                    cursor.getColumnIndexOrThrow(Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
        pendingEdit = true;
    }

    private Dialog editDialog;

    /**
     * Replaces any open chooser. The quick entry opens EditSimpleActivity through openEditor, and
     * the other entry opens the host activity's full editor.
     */
    private void showEditChooser() {
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
        editDialog = new Dialog(activity, R.style.Theme_Dialog);
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editDialog.setContentView(R.layout.dialog_choose_edit);

        TextView rapid = editDialog.findViewById(R.id.tv_rapid);

        rapid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
                editDialog.dismiss();
            }
        });
        TextView advanced = editDialog.findViewById(R.id.tv_interface);

        advanced.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openFullEditor();
                editDialog.dismiss();
            }
        });

        editDialog.show();
    }

    private void showEditMenu() {
        // Before API 16 no chooser is shown, and the full editor opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.openFullEditor();
        } else {
            showEditChooser();
        }
    }

    /**
     * Queries MediaStore off the main thread and installs the adapter on it. A query failure
     * other than a rejected full projection returns null, which leaves adapter null; refreshList
     * then stays a no-op until a new scan.
     */
    class SdScanTask extends AsyncTask {
        private SdScanTask() {
        }

        @Override
        protected Object doInBackground(Object[] param) {
            // The raw AsyncTask passes its parameters untyped. startScan executes it with an empty
            // Void array, which queryCursor ignores.
            return queryCursor((Void[]) param);
        }

        @Override
        protected void onPostExecute(Object param) {
            // Runs on the main thread, so installing the adapter and touching the list view
            // happens there.
            applyCursor((Cursor) param);
        }

        protected Cursor queryCursor(Void... params) {
            try {
                // An empty filter lists every supported file under the storage path.
                return new FilteredCursor(searchFiles(""), true);
            } catch (Exception e) {
                e.printStackTrace();
                // As in refreshList, a rejected full projection is switched off and the query
                // runs once more with LIGHT_PROJECTION.
                if (e instanceof IllegalArgumentException && SettingsUtils.showArtistAlbum(activity)) {
                    SettingsUtils.setShowArtistAlbum(activity, false);
                    // The recursion stops after one retry, because the setting is now off and a
                    // second IllegalArgumentException fails the check and returns null.
                    return queryCursor(params);
                }
                return null;
            }
        }

        protected void applyCursor(Cursor cursor) {
            super.onPostExecute(cursor);
            if (cursor == null) {
                return;
            }
            try {
                // The adapter gets this fragment, created on the main thread once the query
                // finishes. A SecurityException or IllegalArgumentException during setup leaves
                // the list without a new adapter.
                adapter = new SdCardCursorAdapter(activity, cursor, 0, SdCardFragment.this);
                listView.setAdapter(adapter);
                listView.setItemsCanFocus(true);
                listView.setOnItemClickListener(new ItemClickListener());
                if (adapter.getCount() > 4) {
                    pleaseText.setVisibility(View.GONE);
                } else {
                    pleaseText.setVisibility(View.GONE);
                }
            } catch (SecurityException | IllegalArgumentException e) {
            }
        }
    }

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * fragment, and progressUpdater runs there.
     */
    private Handler handler = new Handler();
    /**
     * Each run redraws the visible rows and schedules the next run 300 ms later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            startProgressUpdates();
        }
    };

    /**
     * Selects and plays the tapped position.
     */
    class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position comes from the AdapterView and is recorded first, so later menu actions
            // use the same row.
            selectedPosition = position;
            playItem(position);
        }
    }
}
