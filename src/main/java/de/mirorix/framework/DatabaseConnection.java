/*
 * Manages one lazily opened SQLite database file for subclasses that supply its directory, file
 * and journal names, target version, table creation and write-ahead logging choice. Callers
 * register by name with attach and unregister with detach, and the connection is closed when the
 * caller list becomes empty. getDatabase and getDatabaseReadonly share one synchronized path that
 * opens the file on first use and then returns the cached handle, or null when the file is missing
 * or the handle is closed. Only a write open creates the file, turns on write-ahead logging and
 * brings the schema to the newest version, and a corrupt file is deleted along with its journal.
 */
package de.mirorix.framework;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import de.mirorix.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>DatabaseConnection</code> class provides utility methods for database access, the abstract methods such as
 * {@link #getDatabaseFileName} and {@link #getWorkingDirectory()} need to be implemented. These methods define database
 * structure and behavior to get a useful database implementation.
 * 
 */
public abstract class DatabaseConnection {

    /**
     * Cached handle, null until a successful open and again after closeDatabase; later requests
     * reuse it, so the mode of the first open decides whether set-up ran.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Names of the current users, checked with contains before adding, so each name is kept once
     * however often it attaches.
     */
    private List<String> mCallers = new ArrayList<String>();

    protected DatabaseConnection() {
    }
    
    public void attach(String caller) {
        if (!mCallers.contains(caller)) {
            mCallers.add(caller);
            Log.i(this.getClass(), "added caller " + caller + ", current callers: " + mCallers.size());
        }
    }

    public void detach(String caller) {
        if (mCallers.contains(caller)) {
            mCallers.remove(caller);
            Log.i(this.getClass(), "removed caller " + caller + ", current callers: " + mCallers.size());
        }

        // Runs even when the caller was never attached, so detaching an unknown name while the
        // list is empty still closes the database.
        if (mCallers.size() == 0) {
            Log.i(this.getClass(), "no caller remaining -> closing database");
            closeDatabase();
        }
    }

    public boolean hasObsoleteDatabaseVersion() {
        // Attaching under its own class name keeps the count above zero during the check; the
        // detach below closes the database again unless other callers are still attached.
        attach(getClass().getName());

        SQLiteDatabase database = getDatabaseReadonly();
        // A missing file gives a null handle and counts as not obsolete; for example, file version
        // 2 with newest version 3 gives true.
        boolean hasObsoleteVersion = database != null && database.getVersion() < getNewestDatabaseVersion();

        detach(getClass().getName());

        return hasObsoleteVersion;
    }

    protected abstract File getWorkingDirectory();

    protected abstract String getDatabaseFileName();

    protected abstract void createTables(SQLiteDatabase database);

    protected abstract int getNewestDatabaseVersion();

    protected abstract boolean enableWriteAheadLogging();

    public SQLiteDatabase getDatabase() {
        return getDatabase(false);
    }

    public SQLiteDatabase getDatabaseReadonly() {
        return getDatabase(true);
    }

    private synchronized SQLiteDatabase getDatabase(boolean readonly) {
        if (mDatabase == null) {
            openDatabase(readonly);
        }
        // A cached handle that was closed elsewhere is reported as null but stays cached, so this
        // path does not reopen it.
        return (mDatabase == null) ? null : (mDatabase.isOpen() ? mDatabase : null);
    }

    @SuppressLint("InlinedApi")
    private void openDatabase(boolean readonly) {
        String databasePath = null;
        File workingDir = getWorkingDirectory();
        if (workingDir != null) {
            databasePath = workingDir.getAbsolutePath() + File.separator + getDatabaseFileName();
        }

        if (databasePath != null) {
            Log.i(this.getClass(), "Using database on path: " + databasePath);

            File file = new File(databasePath);
            if (readonly && !file.exists()) {
                // read-only access to a missing database: nothing to open
                Log.i(this.getClass(), "Database does'nt exist");
            } else {
                try {
                    // Even the read-only mode opens with OPEN_READWRITE; it differs only in not
                    // creating the file, not enabling write-ahead logging and not running set-up.
                    int openFlags = SQLiteDatabase.OPEN_READWRITE;
                    if (!readonly) {
                        openFlags |= SQLiteDatabase.CREATE_IF_NECESSARY;
                        if (enableWriteAheadLogging()) {
                            // From Jelly Bean on, the flag is passed at open time; older versions
                            // get enableWriteAheadLogging on the open handle further down instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                openFlags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
                            }
                        }
                    }
                    mDatabase = SQLiteDatabase.openDatabase(databasePath, null, openFlags);
                    
                    if (!readonly) {
                        if (enableWriteAheadLogging()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mDatabase.enableWriteAheadLogging();
                            }
                        }
                    }
                    
                    // Only a write open sets the database up, so the read-only check of
                    // hasObsoleteDatabaseVersion still sees the version the file has.
                    if (!readonly) {
                        setUpDatabase();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    // Drops a handle that may already be assigned when a later step threw, so the
                    // next request opens the file again.
                    closeDatabase();
                    // The database file and its journal are deleted when the open fails because the
                    // file is corrupt, so stored data is lost and the next write open creates a fresh file.
                    if (e instanceof SQLiteDatabaseCorruptException) {
                        clearCorruptedFiles(databasePath);
                    }
                    Log.e(this.getClass(), "Database couldn't be opened");
                }
            }
        }

    }

    private void setUpDatabase() {
        if (mDatabase != null) {
            Log.d(this.getClass(), "Database has version " + mDatabase.getVersion());
            // Any mismatch, including a file newer than getNewestDatabaseVersion, makes
            // createTables run; the new version is stored only if createTables returns normally.
            if (mDatabase.getVersion() != getNewestDatabaseVersion()) {
                Log.d(this.getClass(), "Updating database to version " + getNewestDatabaseVersion());
                try {
                    createTables(mDatabase);
                    mDatabase.setVersion(getNewestDatabaseVersion());
                    Log.d(this.getClass(), "Database updated to " + mDatabase.getVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the handle is closed and cleared, so getDatabase returns null and
                    // the next call repeats the open and set-up.
                    closeDatabase();
                }
            }
        }
    }

    private void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    private void clearCorruptedFiles(String databasePath) {
        File f = new File(databasePath);

        if (f.exists())
            f.delete();

        // The journal path is built by replacing every occurrence of the database file name in the
        // full path with the journal name; with names a.db and a.db-j, /dir/a.db becomes
        // /dir/a.db-j.
        f = new File(databasePath.replace(getDatabaseFileName(), getDatabaseJournalFileName()));

        if (f.exists())
            f.delete();
    }

    protected abstract String getDatabaseJournalFileName();
}
