package de.mirorix.saveoffline;

import android.database.sqlite.SQLiteDatabase;

import de.mirorix.activities.SettingsActivity;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.framework.DatabaseConnection;

import java.io.File;

/**
 * The database of saved map tiles, a singleton. It lives in the map directory chosen in the
 * settings, else in the app's directory on external storage (without mounted storage there is no
 * database then). A newly chosen directory is used once the database is opened again. Users attach and detach by name
 * (see DatabaseConnection); the database closes when the last one detaches.
 */
public class TileDatabaseConnection extends DatabaseConnection {

    private static final String DATABASE_FILE_NAME = "tiles.sqlite";
    /**
     * Version 1 stored tiles without the layer column in the key; such databases count as
     * obsolete, and MainActivity recommends reloading the tiles.
     */
    private static final int DATABASE_VERSION = 2;

    private static TileDatabaseConnection sInstance;

    private TileDatabaseConnection() {
        super();
    }

    public static synchronized TileDatabaseConnection instance() {
        if (sInstance == null) {
            sInstance = new TileDatabaseConnection();
        }
        return sInstance;
    }

    @Override
    protected File getWorkingDirectory() {
        String chosen = Setting.offline().getString(SettingsActivity.KEY_MAP_DIRECTORY, null);
        if (chosen != null) {
            File directory = new File(chosen);
            if (directory.isDirectory() && directory.canWrite()) {
                return directory;
            }
        }
        return MyApplication.getAppFilesDirectory();
    }

    @Override
    protected String getDatabaseFileName() {
        return DATABASE_FILE_NAME;
    }

    @Override
    protected String getDatabaseJournalFileName() {
        return DATABASE_FILE_NAME + (enableWriteAheadLogging() ? "-wal" : "-journal");
    }

    @Override
    protected void createTables(SQLiteDatabase database) {
        TileSQLite.createTables(database);
    }

    @Override
    protected int getNewestDatabaseVersion() {
        return DATABASE_VERSION;
    }

    /**
     * The map reads tiles while downloads write them, so readers must not wait for writers.
     */
    @Override
    protected boolean enableWriteAheadLogging() {
        return true;
    }

    /**
     * The database file, or null without external storage.
     */
    public File getDatabaseFile() {
        File dir = getWorkingDirectory();
        return dir != null ? new File(dir, DATABASE_FILE_NAME) : null;
    }
}
