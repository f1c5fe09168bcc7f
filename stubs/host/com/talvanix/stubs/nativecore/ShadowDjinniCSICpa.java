// Stand-in for the absent native core library ("cpa-core_jni") under Robolectric: answers
// DjinniCSICpa's static native methods (start, pause and resume, cache, stop of the core).
package com.talvanix.stubs.nativecore;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.talvanix.core.DjinniCSIActivation;
import com.talvanix.core.DjinniCSIContentManagerNotification;
import com.talvanix.core.DjinniCSICoreInitParams;
import com.talvanix.core.DjinniCSICpa;
import com.talvanix.core.DjinniCSIFileManager;
import com.talvanix.core.DjinniCSIHttpClient;
import com.talvanix.core.DjinniCSIOS;
import com.talvanix.core.DjinniCSIThreads;
import com.talvanix.core.DjinniCSIThreadsAsyncTask;
import com.talvanix.core.DjinniCSIView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * InitializeCpa first tears down any earlier start and stores the handed services in static
 * fields. It then rebuilds settings.db and frontend.db from their scripts in the bundled database
 * folder, opens state.db under the state path and activates content. Any failure closes whatever
 * it opened and leaves no database registered. The outcome goes to the notification handler
 * through threads.PerformOnMainThread, and it is not reported at all when either of the two is
 * missing. Pause and resume only toggle the paused flag, and UnInitializeCpa closes every
 * database, clears the active content and drops the stored services.
 */
@Implements(value = DjinniCSICpa.class, isInAndroidSdk = false)
public class ShadowDjinniCSICpa {
    private static final String TAG = ShadowDjinniCSIDbManager.TAG;
    static final String HOMEPAGE_PATH = "/index.html";
    /** Scripts that ship with the app (src/main/assets/core), found in the resource database folder. */
    static final String SETTINGS_SCRIPT = "settings.sql";
    static final String FRONTEND_SCRIPT = "frontend.sql";
    /** Database files the stand-in builds and opens. */
    static final String SETTINGS_DATABASE = "settings.db";
    static final String FRONTEND_DATABASE = "frontend.db";
    static final String STATE_DATABASE = "state.db";

    // The platform services the core was handed.
    static DjinniCSIView view;
    static DjinniCSIThreads threads;
    static DjinniCSIHttpClient httpClient;
    static DjinniCSIFileManager fileManager;
    static DjinniCSIOS os;
    static DjinniCSIActivation activation;
    static DjinniCSIContentManagerNotification notificationHandler;

    static volatile boolean paused;

    @Implementation
    protected static synchronized void InitializeCpa(
            DjinniCSICoreInitParams coreInitParams,
            DjinniCSIView view,
            DjinniCSIThreads threads,
            DjinniCSIHttpClient httpClient,
            DjinniCSIFileManager contentFileManager,
            DjinniCSIOS os,
            DjinniCSIActivation activation,
            DjinniCSIContentManagerNotification notificationHandler) {
        UnInitializeCpa();
        ShadowDjinniCSICpa.view = view;
        ShadowDjinniCSICpa.threads = threads;
        ShadowDjinniCSICpa.httpClient = httpClient;
        ShadowDjinniCSICpa.fileManager = contentFileManager;
        ShadowDjinniCSICpa.os = os;
        ShadowDjinniCSICpa.activation = activation;
        ShadowDjinniCSICpa.notificationHandler = notificationHandler;
        paused = false;

        boolean succeeded;
        SQLiteDatabase settings = null;
        SQLiteDatabase frontend = null;
        try {
            File resourceDirectory = new File(coreInitParams.getBundledDatabasePath());
            File stateDirectory = new File(coreInitParams.getStatePath());
            if (!stateDirectory.isDirectory() && !stateDirectory.mkdirs()) {
                throw new IOException("Cannot create the state directory " + stateDirectory);
            }
            settings = ShadowDjinniCSIDbManager.buildFromScript(
                    new File(resourceDirectory, SETTINGS_DATABASE), readScript(new File(resourceDirectory, SETTINGS_SCRIPT)));
            frontend = ShadowDjinniCSIDbManager.buildFromScript(
                    new File(resourceDirectory, FRONTEND_DATABASE), readScript(new File(resourceDirectory, FRONTEND_SCRIPT)));
            ShadowDjinniCSIDbManager.open(settings, new File(stateDirectory, STATE_DATABASE), frontend);
            ShadowDjinniCSICore.activateContent(stateDirectory);
            succeeded = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Core initialization failed", e);
            if (settings != null) {
                settings.close();
            }
            if (frontend != null) {
                frontend.close();
            }
            ShadowDjinniCSIDbManager.closeAll();
            succeeded = false;
        }

        // As a native core does, the content manager's state is reported on the main thread once
        // the start returned.
        final boolean started = succeeded;
        if (threads != null && notificationHandler != null) {
            threads.PerformOnMainThread(new DjinniCSIThreadsAsyncTask() {
                @Override
                public void Perform() {
                    if (started) {
                        notificationHandler.InitializationSucceed();
                    } else {
                        notificationHandler.InitializationFailed();
                    }
                }
            });
        }
    }

    @Implementation
    protected static String GetHomepagePath() {
        return HOMEPAGE_PATH;
    }

    @Implementation
    protected static void AppPaused() {
        paused = true;
    }

    @Implementation
    protected static void AppResumed() {
        paused = false;
    }

    /** Drops the handles opened on request (content and path databases); they reopen when asked. */
    @Implementation
    protected static void ClearCpaCache() {
        ShadowDjinniCSIDbManager.closeFileHandles();
    }

    @Implementation
    protected static synchronized void UnInitializeCpa() {
        ShadowDjinniCSIDbManager.closeAll();
        ShadowDjinniCSICore.deactivateContent();
        view = null;
        threads = null;
        httpClient = null;
        fileManager = null;
        os = null;
        activation = null;
        notificationHandler = null;
    }

    private static String readScript(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
