// Stand-in for the absent native core library ("cpa-core_jni") under Robolectric: answers
// DjinniCSICore's static native methods (installed content, activation check, action store).
package com.talvanix.stubs.nativecore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.talvanix.core.DjinniCSIActionStoreAction;
import com.talvanix.core.DjinniCSICore;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the active content's version and environment in two static fields. activateContent fills
 * them from the active cpa_content row of the state database, first installing the five sample
 * databases and marking that version active when there is no such row or one of its files is
 * absent; deactivateContent resets both to empty strings. Activation codes are always rejected.
 * The action store writes every action to cpa_action_queue in one transaction and applies only
 * PDF_ANNOT actions to spa_pdf_annotation, where an empty payload deletes the annotation; any SQL
 * failure rolls everything back and returns false. Pause, resume and cache calls are passed on to
 * ShadowDjinniCSICpa.
 */
@Implements(value = DjinniCSICore.class, isInAndroidSdk = false)
public class ShadowDjinniCSICore {
    private static final String TAG = ShadowDjinniCSIDbManager.TAG;

    /** The sample content (stand-in for the content server's data): its version and environment. */
    static final String SAMPLE_CONTENT_VERSION = "2026.12.1";
    static final String SAMPLE_CONTENT_ENVIRONMENT = "prod";
    /** Each is built from content/<name>.sql (beside this class) into <state>/content/<version>/<name>.db. */
    static final List<String> CONTENT_DATABASES = List.of("main", "mcqs", "sims", "ebooks", "essays");
    static final String CONTENT_DIRECTORY = "content";

    /** Action types whose effect the app reads back. */
    static final short PDF_ANNOT = 41;

    private static volatile String activeContentVersion = "";
    private static volatile String activeContentEnvironment = "";

    @Implementation
    protected static String GetActiveContentVersionString() {
        return activeContentVersion;
    }

    @Implementation
    protected static String GetContentEnvironment() {
        return activeContentEnvironment;
    }

    /** The licence check stays in force: no code is valid here. */
    @Implementation
    protected static boolean ValidateActivation(String activationCode) {
        return false;
    }

    /**
     * Queues every action in the state database (cpa_action_queue) and executes those whose effect
     * the app reads back; all or nothing.
     */
    @Implementation
    protected static boolean ActionStoreAddToLocalQueueAndExecuteActions(ArrayList<DjinniCSIActionStoreAction> actions) {
        SQLiteDatabase state = ShadowDjinniCSIDbManager.stateDatabase();
        if (state == null) {
            return false;
        }
        try {
            state.beginTransaction();
            try {
                for (DjinniCSIActionStoreAction action : actions) {
                    boolean executed = execute(state, action);
                    state.execSQL(
                            "INSERT INTO cpa_action_queue(action, int_key, str_key, created, payload, executed)"
                                    + " VALUES (?, ?, ?, ?, ?, ?)",
                            new Object[] {
                                action.getAction(), action.getIntKey(), orEmpty(action.getStrKey()),
                                action.getCreated(), orEmpty(action.getPayload()), executed ? 1 : 0
                            });
                }
                state.setTransactionSuccessful();
            } finally {
                state.endTransaction();
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Action store failed for " + actions, e);
            return false;
        }
    }

    @Implementation
    protected static void AppPaused() {
        ShadowDjinniCSICpa.AppPaused();
    }

    @Implementation
    protected static void AppResumed() {
        ShadowDjinniCSICpa.AppResumed();
    }

    @Implementation
    protected static void ClearCache() {
        ShadowDjinniCSICpa.ClearCpaCache();
    }

    // ----- used by ShadowDjinniCSICpa ----------------------------------------------------------

    /** Makes the installed content active, installing the sample content when there is none. */
    static void activateContent(File stateDirectory) throws IOException {
        SQLiteDatabase state = ShadowDjinniCSIDbManager.stateDatabase();
        String version = null;
        String environment = null;
        try (Cursor cursor = state.rawQuery("SELECT version, environment FROM cpa_content WHERE active = ?", new String[] {"1"})) {
            if (cursor.moveToFirst()) {
                version = cursor.getString(0);
                environment = cursor.getString(1);
            }
        }
        if (version == null || !isComplete(contentDirectory(stateDirectory, version))) {
            version = SAMPLE_CONTENT_VERSION;
            environment = SAMPLE_CONTENT_ENVIRONMENT;
            install(state, contentDirectory(stateDirectory, version), version, environment);
        }
        ShadowDjinniCSIDbManager.setActiveContentDirectory(contentDirectory(stateDirectory, version));
        activeContentVersion = version;
        activeContentEnvironment = environment;
    }

    static void deactivateContent() {
        ShadowDjinniCSIDbManager.setActiveContentDirectory(null);
        activeContentVersion = "";
        activeContentEnvironment = "";
    }

    // ----- internals ---------------------------------------------------------------------------

    private static boolean execute(SQLiteDatabase state, DjinniCSIActionStoreAction action) {
        if (action.getAction() != PDF_ANNOT) {
            return false;
        }
        String payload = action.getPayload();
        if (payload == null || payload.isEmpty()) {
            state.execSQL("DELETE FROM spa_pdf_annotation WHERE pdf_name = ? AND annot_id = ?",
                    new Object[] {orEmpty(action.getStrKey()), action.getIntKey()});
        } else {
            state.execSQL("INSERT OR REPLACE INTO spa_pdf_annotation(pdf_name, annot_id, value) VALUES (?, ?, ?)",
                    new Object[] {orEmpty(action.getStrKey()), action.getIntKey(), payload});
        }
        return true;
    }

    private static void install(SQLiteDatabase state, File directory, String version, String environment)
            throws IOException {
        for (String name : CONTENT_DATABASES) {
            ShadowDjinniCSIDbManager.buildFromScript(new File(directory, name + ".db"), readResource(name + ".sql")).close();
        }
        state.beginTransaction();
        try {
            state.execSQL("UPDATE cpa_content SET active = 0");
            state.execSQL("INSERT OR REPLACE INTO cpa_content(version, environment, active) VALUES (?, ?, 1)",
                    new Object[] {version, environment});
            state.setTransactionSuccessful();
        } finally {
            state.endTransaction();
        }
        Log.i(TAG, "Installed the sample content " + version + " in " + directory);
    }

    private static File contentDirectory(File stateDirectory, String version) {
        return new File(new File(stateDirectory, CONTENT_DIRECTORY), version);
    }

    private static boolean isComplete(File directory) {
        return CONTENT_DATABASES.stream().allMatch(name -> new File(directory, name + ".db").isFile());
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = ShadowDjinniCSICore.class.getResourceAsStream(CONTENT_DIRECTORY + "/" + name)) {
            if (in == null) {
                throw new IOException("Missing resource " + CONTENT_DIRECTORY + "/" + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
