// Stand-in for the absent native core library ("cpa-core_jni") under Robolectric: answers
// DjinniCSIDbManager's static native methods with real SQLite (android.database.sqlite).
package com.talvanix.stubs.nativecore;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.talvanix.core.DjinniCSIDatabaseLocator;
import com.talvanix.core.DjinniCSIDbField;
import com.talvanix.core.DjinniCSIDbFieldType;
import com.talvanix.core.DjinniCSIDbManager;
import com.talvanix.core.DjinniCSIDbQueryResponse;
import com.talvanix.core.DjinniCSIDbRecord;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Maps database locators to SQLite handles held under one lock. ID finds the settings, state or
 * embedded frontend database as set by open; ACTIVE_CONTENT_FILENAME opens a bare file name
 * read-only in the active content folder; PATH opens a file read-write and reopens it when the
 * file's identity changes. Name and path handles stay cached until closeFileHandles, a new content
 * folder or closeAll. Queries and updates bind parameters by position, type each returned value by
 * its storage class, and on any failure log and give an unsuccessful empty response or -1. State
 * scripts are kept and rerun whenever the state database is opened.
 */
@Implements(value = DjinniCSIDbManager.class, isInAndroidSdk = false)
public class ShadowDjinniCSIDbManager {
    static final String TAG = "NativeCoreStandIn";
    static final int SETTINGS_ID = 1;
    static final int STATE_ID = 2;
    static final int EMBEDDED_FRONTEND_ID = 100;

    /** The stand-in's own tables in the state database: installed content and the action queue. */
    private static final String STAND_IN_STATE_SCRIPT =
            "CREATE TABLE IF NOT EXISTS cpa_content(version TEXT PRIMARY KEY, environment TEXT NOT NULL,"
                    + " active INTEGER NOT NULL);"
                    + "CREATE TABLE IF NOT EXISTS cpa_action_queue(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " action INTEGER NOT NULL, int_key INTEGER NOT NULL, str_key TEXT NOT NULL,"
                    + " created INTEGER NOT NULL, payload TEXT NOT NULL, executed INTEGER NOT NULL);";

    private static final Object LOCK = new Object();
    private static final Map<Integer, SQLiteDatabase> databasesById = new HashMap<>();
    private static final Map<String, SQLiteDatabase> contentDatabases = new HashMap<>();
    private static final Map<String, PathDatabase> pathDatabases = new HashMap<>();
    /** Kept for the life of the process, so a reopened state database gets every table again. */
    private static final Set<String> stateScripts = new LinkedHashSet<>();
    private static File activeContentDirectory;

    private static final class PathDatabase {
        final SQLiteDatabase db;
        final Object fileKey;

        PathDatabase(SQLiteDatabase db, Object fileKey) {
            this.db = db;
            this.fileKey = fileKey;
        }
    }

    @Implementation
    protected static DjinniCSIDbQueryResponse ExecuteQuery(
            DjinniCSIDatabaseLocator locator, String command, ArrayList<DjinniCSIDbField> sqlParams) {
        try {
            SQLiteDatabase db = locate(locator);
            if (db != null) {
                return query(db, command, sqlParams);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Query failed on " + locator + ": " + command, e);
        }
        return new DjinniCSIDbQueryResponse(false, new ArrayList<>(), new ArrayList<>());
    }

    @Implementation
    protected static int ExecuteUpdate(
            DjinniCSIDatabaseLocator locator, String command, ArrayList<DjinniCSIDbField> sqlParams) {
        try {
            SQLiteDatabase db = locate(locator);
            if (db != null) {
                return update(db, command, sqlParams);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Update failed on " + locator + ": " + command, e);
        }
        return -1;
    }

    @Implementation
    protected static void AddStateDatabaseInitializationScript(String sqlScript) {
        synchronized (LOCK) {
            stateScripts.add(sqlScript);
            SQLiteDatabase state = databasesById.get(STATE_ID);
            if (state == null) {
                return;
            }
            try {
                runScript(state, sqlScript);
            } catch (RuntimeException e) {
                Log.e(TAG, "State database script failed: " + sqlScript, e);
            }
        }
    }

    // ----- used by the other shadows -----------------------------------------------------------

    /**
     * Takes the settings and embedded frontend databases as built, opens the state database file
     * and runs the state scripts on it; closes whatever was open before.
     */
    static void open(SQLiteDatabase settings, File state, SQLiteDatabase embeddedFrontend) {
        synchronized (LOCK) {
            closeAll();
            SQLiteDatabase stateDb = SQLiteDatabase.openOrCreateDatabase(state, null);
            runScript(stateDb, STAND_IN_STATE_SCRIPT);
            for (String script : stateScripts) {
                try {
                    runScript(stateDb, script);
                } catch (RuntimeException e) {
                    Log.e(TAG, "State database script failed: " + script, e);
                }
            }
            databasesById.put(SETTINGS_ID, settings);
            databasesById.put(STATE_ID, stateDb);
            databasesById.put(EMBEDDED_FRONTEND_ID, embeddedFrontend);
        }
    }

    static SQLiteDatabase stateDatabase() {
        synchronized (LOCK) {
            return databasesById.get(STATE_ID);
        }
    }

    /** The folder whose files ACTIVE_CONTENT_FILENAME names; null when no content is active. */
    static void setActiveContentDirectory(File directory) {
        synchronized (LOCK) {
            closeFileHandles();
            activeContentDirectory = directory;
        }
    }

    /** Closes the handles opened on request (content files, paths); they reopen when next asked. */
    static void closeFileHandles() {
        synchronized (LOCK) {
            contentDatabases.values().forEach(SQLiteDatabase::close);
            contentDatabases.clear();
            pathDatabases.values().forEach(p -> p.db.close());
            pathDatabases.clear();
        }
    }

    /** The handles closeFileHandles closes (read by tests). */
    static int openFileHandles() {
        synchronized (LOCK) {
            return contentDatabases.size() + pathDatabases.size();
        }
    }

    static void closeAll() {
        synchronized (LOCK) {
            closeFileHandles();
            databasesById.values().forEach(SQLiteDatabase::close);
            databasesById.clear();
            activeContentDirectory = null;
        }
    }

    /** Builds the database file anew from the script. */
    public static SQLiteDatabase buildFromScript(File file, String script) {
        SQLiteDatabase.deleteDatabase(file);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.beginTransaction();
            try {
                runScript(db, script);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return db;
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
    }

    static void runScript(SQLiteDatabase db, String script) {
        for (String statement : statements(script)) {
            db.execSQL(statement);
        }
    }

    static DjinniCSIDbQueryResponse query(SQLiteDatabase db, String sql, List<DjinniCSIDbField> params) {
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<DjinniCSIDbRecord> records = new ArrayList<>();
        SQLiteDatabase.CursorFactory bindingFactory = (database, driver, editTable, program) -> {
            bind(program, params);
            return new SQLiteCursor(driver, editTable, program);
        };
        try (Cursor cursor = db.rawQueryWithFactory(bindingFactory, sql, null, null)) {
            columns.addAll(Arrays.asList(cursor.getColumnNames()));
            while (cursor.moveToNext()) {
                ArrayList<DjinniCSIDbField> values = new ArrayList<>(columns.size());
                for (int i = 0; i < columns.size(); i++) {
                    values.add(field(cursor, i));
                }
                records.add(new DjinniCSIDbRecord(values));
            }
        }
        return new DjinniCSIDbQueryResponse(true, columns, records);
    }

    static int update(SQLiteDatabase db, String sql, List<DjinniCSIDbField> params) {
        try (SQLiteStatement statement = db.compileStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdateDelete();
        }
    }

    // ----- internals ---------------------------------------------------------------------------

    private static SQLiteDatabase locate(DjinniCSIDatabaseLocator locator) {
        synchronized (LOCK) {
            switch (locator.getType()) {
                case ID:
                    return databasesById.get(locator.getId());
                case ACTIVE_CONTENT_FILENAME:
                    return activeContentDatabase(locator.getNameOrPath());
                case PATH:
                    return pathDatabase(locator.getNameOrPath());
                default:
                    return null;
            }
        }
    }

    private static SQLiteDatabase activeContentDatabase(String name) {
        if (activeContentDirectory == null || name == null || !name.equals(new File(name).getName())
                || name.equals("..")) {
            return null;
        }
        SQLiteDatabase db = contentDatabases.get(name);
        if (db == null) {
            File file = new File(activeContentDirectory, name);
            if (!file.isFile()) {
                Log.w(TAG, "The active content has no file " + name);
                return null;
            }
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            contentDatabases.put(name, db);
        }
        return db;
    }

    /** Opened on first request; reopened when the file at the path was replaced or removed. */
    private static SQLiteDatabase pathDatabase(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path).getAbsoluteFile();
        Object key = fileKey(file);
        PathDatabase open = pathDatabases.get(file.getPath());
        if (open != null && key != null && Objects.equals(open.fileKey, key)) {
            return open.db;
        }
        if (open != null) {
            open.db.close();
            pathDatabases.remove(file.getPath());
        }
        if (key == null) {
            Log.w(TAG, "No database file at " + file);
            return null;
        }
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            pathDatabases.put(file.getPath(), new PathDatabase(db, key));
            return db;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot open database file " + file, e);
            return null;
        }
    }

    /** Identifies the file itself (device and inode), or its size and time where the OS has none. */
    private static Object fileKey(File file) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            if (!attributes.isRegularFile()) {
                return null;
            }
            Object key = attributes.fileKey();
            return key != null ? key : attributes.lastModifiedTime() + "/" + attributes.size();
        } catch (IOException e) {
            return null;
        }
    }

    private static void bind(SQLiteProgram program, List<DjinniCSIDbField> params) {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            DjinniCSIDbField p = params.get(i);
            int index = i + 1;
            DjinniCSIDbFieldType type = p.getType() == null ? DjinniCSIDbFieldType.DB_NULL : p.getType();
            switch (type) {
                case DB_INTEGER:
                    program.bindLong(index, p.getIntValue());
                    break;
                case DB_REAL:
                    program.bindDouble(index, p.getRealValue());
                    break;
                case DB_TEXT:
                    if (p.getTextValue() == null) {
                        program.bindNull(index);
                    } else {
                        program.bindString(index, p.getTextValue());
                    }
                    break;
                case DB_BLOB:
                    if (p.getBinaryValue() == null) {
                        program.bindNull(index);
                    } else {
                        program.bindBlob(index, p.getBinaryValue());
                    }
                    break;
                default:
                    program.bindNull(index);
            }
        }
    }

    /** A field typed by the value's SQLite storage class; the unused slots hold empty values. */
    private static DjinniCSIDbField field(Cursor cursor, int column) {
        byte[] noBytes = new byte[0];
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return new DjinniCSIDbField(DjinniCSIDbFieldType.DB_INTEGER, cursor.getLong(column), 0.0, "", noBytes);
            case Cursor.FIELD_TYPE_FLOAT:
                return new DjinniCSIDbField(DjinniCSIDbFieldType.DB_REAL, 0, cursor.getDouble(column), "", noBytes);
            case Cursor.FIELD_TYPE_STRING:
                return new DjinniCSIDbField(DjinniCSIDbFieldType.DB_TEXT, 0, 0.0, cursor.getString(column), noBytes);
            case Cursor.FIELD_TYPE_BLOB:
                return new DjinniCSIDbField(DjinniCSIDbFieldType.DB_BLOB, 0, 0.0, "", cursor.getBlob(column));
            default:
                return new DjinniCSIDbField(DjinniCSIDbFieldType.DB_NULL, 0, 0.0, "", noBytes);
        }
    }

    private static final Pattern TRIGGER_START =
            Pattern.compile("^\\s*CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ENDS_WITH_END = Pattern.compile(".*\\bEND\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Splits a script into its statements at the semicolons outside quotes, identifiers and
     * comments (a trigger ends at the semicolon after its END); comments are dropped.
     */
    static List<String> statements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int n = script.length();
        for (int i = 0; i < n; i++) {
            char c = script.charAt(i);
            char next = i + 1 < n ? script.charAt(i + 1) : 0;
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int j = i + 1;
                while (j < n) {
                    if (script.charAt(j) == close) {
                        // A doubled quote stands for the quote itself.
                        if (close != ']' && j + 1 < n && script.charAt(j + 1) == close) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                current.append(script, i, Math.min(j + 1, n));
                i = j;
            } else if (c == '-' && next == '-') {
                int end = script.indexOf('\n', i);
                i = (end < 0 ? n : end) - 1;
                current.append(' ');
            } else if (c == '/' && next == '*') {
                int end = script.indexOf("*/", i + 2);
                i = (end < 0 ? n : end + 2) - 1;
                current.append(' ');
            } else if (c == ';' && !(TRIGGER_START.matcher(current).matches()
                    && !ENDS_WITH_END.matcher(current).matches())) {
                addStatement(result, current);
            } else {
                current.append(c);
            }
        }
        addStatement(result, current);
        return result;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }
}
