/*
 * Lets the user switch offline mode and additional map content, choose the directory for offline
 * maps, see stored map and media files with their sizes, and delete them all. Switches write
 * straight to Setting.map() when toggled. The chosen directory is kept in Setting.offline() under
 * KEY_MAP_DIRECTORY. showFiles reads it and the files again in onResume, after a directory is
 * picked and after clearing. Map files are the tile database and files beside it whose names start
 * with its name; media files are the entries of the app's cache directory.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.saveoffline.DirPickerDialogFragment;
import de.mirorix.saveoffline.TileDatabaseConnection;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline and map settings: offline mode, the directory for offline maps, the stored map and media
 * files with "delete all", and whether the map shows additional content.
 */
public class SettingsActivity extends ActionBarActivity {

    /** Key of the chosen directory for offline maps in Setting.offline(). */
    public static final String KEY_MAP_DIRECTORY = "offline_map_directory";

    /**
     * Tag under which the directory picker is shown, used to find it again after the activity is
     * recreated.
     */
    private static final String DIR_PICKER_TAG = "dirPicker";

    /**
     * Shows the current map directory; hidden unless several offline map directories are allowed,
     * but showFiles still updates its text.
     */
    private TextView mMapDirectoryView;
    private ViewGroup mMapFilesLayout;
    private ViewGroup mMediaFilesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final String header = getIntent().getStringExtra("headerText");
        if (header != null) {
            setActionBarTitle(header);
        } else {
            setActionBarTitle(R.string.Einstellungen);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // offline mode and offline contents
        final View offlineLayout = findViewById(R.id.settings_offline_layout);
        // The whole offline section shows only where offline saving is enabled in the app
        // properties.
        final boolean offlineSaving = AppProperties.getOfflineSettings().offlineSavingEnabled();
        offlineLayout.setVisibility(offlineSaving ? View.VISIBLE : View.GONE);

        final CompoundButton offlineModeSwitch = (CompoundButton) findViewById(R.id.settings_offline_mode_switch);
        // The state is set before the listener is attached, so loading the stored value does not
        // write it back.
        offlineModeSwitch.setChecked(Setting.map().offlineModeEnabled());
        offlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.map().setOfflineModeEnabled(isChecked);
            }
        });

        mMapDirectoryView = (TextView) findViewById(R.id.settings_offline_map_directory);
        // Picking a directory is offered only when multiple offline map directories are allowed.
        if (AppProperties.getOfflineSettings().multipleOfflineMapDirectoriesEnabled()) {
            mMapDirectoryView.setVisibility(View.VISIBLE);
            mMapDirectoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDirectoryPicker();
                }
            });
        } else {
            mMapDirectoryView.setVisibility(View.GONE);
        }

        mMapFilesLayout = (ViewGroup) findViewById(R.id.settings_offline_map_files_layout);
        mMediaFilesLayout = (ViewGroup) findViewById(R.id.settings_offline_media_files_layout);

        findViewById(R.id.settings_offline_clear_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askToClearAll();
            }
        });

        // additional map content
        final View mapContentLayout = findViewById(R.id.settings_map_content_layout);
        // The map content section is shown only where the app has a map content panel; its switch
        // follows the same set-then-listen order.
        mapContentLayout.setVisibility(AppProperties.hasMapContentPanel() ? View.VISIBLE : View.GONE);
        final CompoundButton mapContentSwitch = (CompoundButton) findViewById(R.id.settings_map_content_show_additional_switch);
        mapContentSwitch.setChecked(Setting.map().showAdditionalMapContent());
        mapContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.map().setShowAdditionalMapContent(isChecked);
            }
        });

        // A picker restored by the fragment manager, e.g. after a rotation, gets this activity
        // instance's listener so a choice made in it still arrives here.
        final DirPickerDialogFragment picker = (DirPickerDialogFragment) getSupportFragmentManager().findFragmentByTag(DIR_PICKER_TAG);
        if (picker != null) {
            picker.setDirPickerDialogFragmentListener(mDirectoryListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the file lists each time the screen comes back, since files may have changed
        // while it was away.
        showFiles();
    }

    /**
     * Stores the chosen path and refreshes the lists, whose label then shows the new directory.
     */
    private final DirPickerDialogFragment.DirPickerDialogFragmentListener mDirectoryListener = new DirPickerDialogFragment.DirPickerDialogFragmentListener() {
        @Override
        public void onDirectorySelected(String absoluteDirectoryPath) {
            Setting.offline().setString(KEY_MAP_DIRECTORY, absoluteDirectoryPath);
            showFiles();
        }
    };

    private void showDirectoryPicker() {
        // The picker opens at the directory in use now.
        final DirPickerDialogFragment picker = DirPickerDialogFragment.newInstance(getMapDirectory().getAbsolutePath());
        picker.setDirPickerDialogFragmentListener(mDirectoryListener);
        picker.show(getSupportFragmentManager(), DIR_PICKER_TAG);
    }

    /**
     * @return the chosen directory for offline maps, else the directory of the tile database
     */
    private File getMapDirectory() {
        // Order of choice: the stored directory, then the folder of the tile database file, then
        // the app's files directory when no database file exists.
        final String chosen = Setting.offline().getString(KEY_MAP_DIRECTORY, null);
        if (chosen != null) {
            return new File(chosen);
        }
        final File database = TileDatabaseConnection.instance().getDatabaseFile();
        return database != null ? database.getParentFile() : MyApplication.getAppFilesDirectory();
    }

    private File[] getMapFiles() {
        final File database = TileDatabaseConnection.instance().getDatabaseFile();
        // No database file or no parent folder means no map files; an empty array rather than null
        // lets callers loop without checks.
        if (database == null || database.getParentFile() == null) {
            return new File[0];
        }
        final String name = database.getName();
        final File[] files = database.getParentFile().listFiles();
        // listFiles gives null when the folder cannot be listed; that also yields an empty array.
        if (files == null) {
            return new File[0];
        }
        final List<File> result = new ArrayList<File>();
        for (File file : files) {
            // the database with its journal files
            if (file.isFile() && file.getName().startsWith(name)) {
                result.add(file);
            }
        }
        return result.toArray(new File[result.size()]);
    }

    private File[] getMediaFiles() {
        final File directory = MyApplication.getAlpRegioCacheDirectory();
        // A missing cache directory or a listing that fails yields an empty array.
        final File[] files = directory != null ? directory.listFiles() : null;
        return files != null ? files : new File[0];
    }

    private void showFiles() {
        mMapDirectoryView.setText(getString(R.string.Auswahl_Kartenverzeichnis) + ": " + getMapDirectory().getAbsolutePath());
        showFileList(mMapFilesLayout, getMapFiles());
        showFileList(mMediaFilesLayout, getMediaFiles());
    }

    private void showFileList(ViewGroup layout, File[] files) {
        if (layout == null) {
            return;
        }
        // Old rows are removed first so repeated calls do not stack up lists.
        layout.removeAllViews();
        long total = 0;
        // One row per file with its size, then a last row with the sum; with no files, only the
        // zero total is shown.
        for (File file : files) {
            final long size = sizeOf(file);
            total += size;
            final TextView row = new TextView(this);
            row.setText(file.getName() + " (" + FileUtils.bytesToString(size) + ")");
            layout.addView(row);
        }
        final TextView sum = new TextView(this);
        sum.setText(FileUtils.bytesToString(total));
        layout.addView(sum);
    }

    private static long sizeOf(File file) {
        // A directory counts as the sum of its contents, recursively; a folder that cannot be
        // listed counts as zero.
        if (file.isDirectory()) {
            long size = 0;
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
            return size;
        }
        return file.length();
    }

    private void askToClearAll() {
        new AlertDialog.Builder(this).setTitle(R.string.Alle_Offline_Inhalte_loeschen)
                .setMessage(R.string.Sollen_die_Offline_Inhalte_wirklich_geloescht_werden_)
                .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearAll();
                    }
                }).setNegativeButton(R.string.Nein, null).show();
    }

    private void clearAll() {
        // The lists are fixed here, before the task starts, so the background work deletes only
        // the files found at this moment.
        final File[] mapFiles = getMapFiles();
        final File[] mediaFiles = getMediaFiles();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (File file : mapFiles) {
                    // Map entries are plain files only, so delete suffices; a failure is logged
                    // and the loop goes on.
                    if (!file.delete()) {
                        Log.e(SettingsActivity.class, "could not delete " + file.getAbsolutePath());
                    }
                }
                for (File file : mediaFiles) {
                    if (file.isDirectory()) {
                        // File.delete fails on a non-empty directory, so media folders go through
                        // FileUtils.deleteFolder.
                        FileUtils.deleteFolder(file);
                    } else if (!file.delete()) {
                        Log.e(SettingsActivity.class, "could not delete " + file.getAbsolutePath());
                    }
                }
                // After the files, the API's save-offline set is deleted too, still off the main
                // thread.
                OAApiV1.instance(SettingsActivity.this).deleteSaveOfflineSet();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The lists are refreshed only while the activity is not finishing, since the task
                // may end after the user has left.
                if (!isFinishing()) {
                    showFiles();
                }
            }
        }.execute();
    }
}
