/*
 * Runs the launcher's long background jobs on an IntentService worker thread. These are a
 * resumable multi-step install, a resumable update of the client's data archives, clearing of
 * client folders, and loading of server lists, announcements, help pages, shop data and payment
 * links. Install and update record each finished step in SharedPreferences under
 * state_installation, so a restarted service picks up at the saved step. Zip descriptors and
 * DownloadManager ids are kept per slot under the keys in progressZurlKeys and
 * progressDownloadKeys. Progress and results go out as broadcasts, and public static flags let the
 * UI avoid starting a job twice and ask a running job to stop.
 */
package com.torleren.launcher;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.launcher.net.AnnounceCallback;
import app.launcher.net.DoublingCallback;
import app.launcher.net.LauncherApi;
import app.launcher.net.PayCallback;
import app.launcher.net.ServerPlayersCallback;
import app.launcher.net.ServersCallback;
import app.launcher.net.ShopImageCallback;

import com.google.gson.Gson;
import com.torleren.launcher.json.Announce;
import com.torleren.launcher.json.HelpList;
import com.torleren.launcher.json.Question;
import com.torleren.launcher.json.Server;
import com.torleren.launcher.json.ServerList;
import com.torleren.launcher.json.ServerPlayer;
import com.torleren.launcher.json.ServerPlayerList;
import com.torleren.launcher.json.Shop;
import com.torleren.launcher.json.ShopList;
import com.torleren.launcher.json.ZipUrl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * IntentService hands each intent in turn to one worker thread, so the sleeps and polling loops
 * below block only that thread, and a queued job waits until the current one returns.
 */
public class SampService extends IntentService {

    private static final String TAG = "SAMP-Launcher";

    /**
     * Acquired by the install and update flows with a two-hour timeout and released by them or by
     * the sendErrorToActivity methods; null until one of those flows runs.
     */
    public PowerManager.WakeLock wakeLock;
    public NotificationManager notificationManager;
    /**
     * Created by displayNotificationAsFg, the first on API 26 and higher and the second below it;
     * displayNotification edits whichever one is in use, so displayNotificationAsFg must have run
     * first in this service instance.
     */
    public Notification.Builder notificationBuilder;
    public NotificationCompat.Builder compatBuilder;
    /**
     * Assigned by several action handlers before use; startDownload, handleDownloadUrl and unzip
     * read this field instead of taking preferences as an argument, so it must be set before they
     * are called.
     */
    public SharedPreferences preferences;

    public SampService() {
        super("SampService");
    }

    /**
     * Busy flags shared between the callers and the worker thread: the static starters set them
     * before starting the service, and the handlers or onDestroy clear them, so a repeat request
     * is ignored while one is pending.
     */
    public static boolean installing = false;
    public static boolean updating = false;
    public static boolean clearing = false;
    public static boolean loadingServers = false;
    public static boolean loadCacheUrls = false;

    /**
     * Becomes non-empty when a network callback reports a failure; the wait loop in loadServers
     * checks it and aborts with this text.
     */
    public static String loadError = "";

    /**
     * Base for the shop, player-count and payment requests, and for the metadata request built in
     * getDirectLinkFromGoogleApis.
     */
    public static String serverUrl = "https://dl.launcher.example";

    public static boolean helpsLoading = false;
    public static boolean shopsLoading = false;

    /**
     * Install type from the starting intent. Type 100 selects the client folder and the second
     * pair of zip entries, types 1 to 3 select other entries, and prepareUrls rejects any other
     * value.
     */
    public static int installType = 0;
    public static boolean paying = false;
    /**
     * Set from outside to ask a running download or unzip to stop; the loop that sees it clears it
     * again and throws the #_STOP_BY_USER_# marker.
     */
    public static boolean stopRequested = false;

    /**
     * Filled by the network callbacks started in loadServers and read after its wait loops; both
     * are reset to null at the start of each load.
     */
    public static ServerList serverList;
    public static ServerPlayerList serverPlayerList;

    public static boolean serversLoaded = false;
    public static boolean announceLoaded = false;

    /**
     * Preference keys that hold a pending newer zip descriptor for slots 0 to 2, written by the
     * update check in loadServers and consumed by the update flow.
     */
    private static final String KEY_UPDATE_0 = "update_0";
    private static final String KEY_UPDATE_1 = "update_1";
    private static final String KEY_UPDATE_2 = "update_2";

    // The launcher's own folder in the shared Downloads, for downloads that can't go to its private one.
    private static final String PUBLIC_DL_DIR = "SAMP Mobile";

    /**
     * Preference keys for the descriptors of the archives installed or being installed, stored as
     * Gson JSON.
     */
    private static final String KEY_ZURL_CACHE = "zip_url_cache";
    private static final String KEY_ZURL_SAMP = "zip_url_samp";
    private static final String KEY_ZURL_APK = "zip_url_apk";

    /**
     * The index into this array is the slot id used by startDownload, handleDownloadUrl and unzip:
     * 0 to 2 are the install slots (cache, samp, apk) and 3 to 5 are the update slots for the same
     * archives.
     */
    public static final String[] progressZurlKeys = {KEY_ZURL_CACHE, KEY_ZURL_SAMP, KEY_ZURL_APK,
            KEY_UPDATE_0, KEY_UPDATE_1, KEY_UPDATE_2};

    /**
     * DownloadManager ids per slot, in the same order; -1 means none is in progress, and a saved
     * id lets a restarted service keep following the same download.
     */
    private static final String KEY_DL_CACHE = "cache_id";
    private static final String KEY_DL_SAMP = "samp_id";
    private static final String KEY_DL_APK = "apk_id";
    private static final String KEY_DL_CACHE_UPD = "cache_id_upd";
    private static final String KEY_DL_SAMP_UPD = "samp_id_upd";
    private static final String KEY_DL_APK_UPD = "apk_id_upd";

    public static final String[] progressDownloadKeys = {KEY_DL_CACHE, KEY_DL_SAMP, KEY_DL_APK,
            KEY_DL_CACHE_UPD, KEY_DL_SAMP_UPD, KEY_DL_APK_UPD};

    /**
     * Per-slot percentages that lay out one overall progress bar: a download runs from
     * progressPercentStart to progressPercentDL, and unzipping runs from progressPercentUZ to
     * progressPercentInfo.
     */
    public static final int[] progressPercentStart = {0, 75, 70, 0, 0, 0};

    /**
     * Read in install order the ranges chain up: cache download 0–60, cache unzip 60–70, apk
     * download 70–75, samp download 75–85, samp unzip 85–95, apk unzip 95–100; update slots 3 to 5
     * each use 0–80 and then 80–100.
     */
    public static final int[] progressPercentDL = {60, 85, 75, 80, 80, 80};
    public static final int[] progressPercentUZ = {60, 85, 95, 80, 80, 80};
    public static final int[] progressPercentInfo = {70, 95, 100, 100, 100, 100};

    /**
     * Top-level entries of the chance files folder that a partial update keeps; keepDirsTexdb
     * lists entries inside its texdb folder, compared as the texdb path plus the suffix, which is
     * why each suffix starts with a slash.
     */
    public static final String[] keepDirs = {"SAMP", "texdb", "gta_sa.set"};
    public static final String[] keepDirsTexdb = {"/menu", "/samp", "/samp.img", "/SAMP.ide", "/SAMP.ipl", "/SAMPCOL.img"};

    /**
     * Current step, also persisted under state_installation. Install steps 0 to 8 run in numeric
     * order; update steps start at 1000, so the update flow can tell a saved update step from an
     * install step.
     */
    public static int installState = 0;
    private static final int INST_STARTED = 0;
    private static final int INST_DW_CACHE_TYPE = 1;
    private static final int INST_UNZIP_CACHE_TYPE = 2;
    private static final int INST_DW_APK = 3;
    private static final int INST_DW_SAMP = 4;
    private static final int INST_UNZIP_SAMP = 5;
    private static final int INST_UNZIP_APK = 6;
    private static final int INST_APK = 7;
    private static final int INST_FINISHED = 8;

    private static final int UPD_STARTED = 1000;
    private static final int UPD_TEXDB = 1001;
    private static final int UPD_DW1 = 1002;
    private static final int UPD_DW2 = 1003;

    /**
     * Intent actions dispatched in onHandleIntent; installIt, updateIt and loadServers(Context,
     * boolean) are the starters for the first three kinds in this class.
     */
    private static final String ACTION_INSTALL = "com.torleren.launcher.action.INSTALL";
    private static final String ACTION_CLEAR = "com.torleren.launcher.action.CLEAR";
    private static final String ACTION_SERVERS = "com.torleren.launcher.action.SERVERS";
    private static final String ACTION_UPDATE = "com.torleren.launcher.action.UPDATE";
    private static final String ACTION_HELPS = "com.torleren.launcher.action.HELPS";
    private static final String ACTION_SHOPS = "com.torleren.launcher.action.SHOPS";
    private static final String ACTION_PAY = "com.torleren.launcher.action.PAY";

    /**
     * Ends the wait-for-apk loops early when true; both loops set it to false before waiting and
     * again afterwards.
     */
    public static boolean apkInstalled = false;

    /**
     * Dispatches on the intent action. Install and update are staged: each block runs only when
     * installState holds its step, saves the next step on success and falls through to the next
     * block. One call therefore normally runs every remaining step in order, and a later call
     * resumes from whatever step was last saved.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent when the system restarts the service; there is
        // nothing to do then.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_INSTALL.equals(action)) {
            // -1 when the extra is absent; a fresh start then fails in prepareUrls as an unknown
            // type.
            installType = intent.getIntExtra("type", -1);
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Saved so that the update flow and the update check in loadServers later use the same
            // type.
            saveInstallType(preferences, installType);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String iType = "Установка ";
            if (installType == 100) iType += "FULL";
            else iType += " ";
            String noti_content = "Начало установки";
            // Makes the service a foreground service so it keeps running through long downloads;
            // this also creates the builders that displayNotification reuses.
            displayNotificationAsFg(1, iType, noti_content, ActivityInstall.class);

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Keeps the CPU running while the screen is off; the timeout releases the lock by
                // itself after two hours if no path releases it first.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SAMP-Mobile::Wakelock");
                wakeLock.acquire(2 * 60 * 60 * 1000L /*2 hours*/);
            }

            DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Exception e = new Exception("В системе отсутствует DownloadManager");
                sendErrorToActivity(e, "");
                return;
            }

            String message = "";
            // Resume point: 0 starts fresh, and any later saved step skips the blocks before it.
            installState = getInstallState(preferences);

            if (installState == INST_STARTED) {

                try {
                    sendInfoToActivity("Идет установка...", "Начало установки", 0, "", "");

                    // The nickname is read from the existing settings before the folders are wiped
                    // below, and kept as user_login so it survives the wipe.
                    String nick = getNickFromSettings();
                    if (!nick.isEmpty()) {
                        setUserLogin(preferences, nick);
                    }

                    // Wipes both client locations and any leftover archives in either download
                    // folder, so the install starts from empty folders.
                    File dir1 = new File(getChancePath(this, ""));
                    deleteDir(dir1);
                    File dir2 = new File(getClientPath(this, ""));
                    deleteDir(dir2);

                    File publicDir = getDownloadDir(preferences, this);
                    if ((publicDir != null) && (publicDir.exists())) {
                        deleteFiles(publicDir);
                    }

                    File privateDir = getPrivateDownloadDir(this);
                    if ((privateDir != null) && (privateDir.exists())) {
                        deleteFiles(privateDir);
                    }

                    // getDownloadDirectory creates the public folder if it is missing, so this
                    // removes it even when it was just created; a null return means it could not
                    // be created.
                    File downloadDirectory = getDownloadDirectory();
                    if (downloadDirectory != null) {
                        deleteDir(downloadDirectory);
                    }

                    // Forgets every saved DownloadManager id, so startDownload enqueues new
                    // downloads instead of following old ones.
                    for (String key : progressDownloadKeys) {
                        long id = preferences.getLong(key, -1);
                        if (id >= 0) {
                            saveDownloadId(preferences, key, -1);
                        }
                    }
                    // Resets the counter that lets handleDownloadUrl restart the samp download
                    // after a full-disk failure.
                    saveRestartsCount(preferences, 0);

                    if (!isNetworkAvailable()) {
                        throw new Exception("Нет сетевого соединения! Включите WiFi или 3G/4G");
                    }

                    // Fetches the zip list and stores the descriptors for slots 0 to 2. It throws
                    // on any failure, which ends the call in the catch below with the state still
                    // 0.
                    prepareUrls(installType);

                    // Saved only after every start step succeeded, so any failure repeats the
                    // whole start step next time.
                    installState = INST_DW_CACHE_TYPE;
                    saveInstallState(preferences, installState);
                } catch (Exception e) {
                    sendErrorToActivity(e, "Start");
                    return;
                }
            }

            // Slot 0: startDownload reuses a saved id when there is one, and handleDownloadUrl
            // blocks, polling every two seconds until the download succeeds or throws.
            if (installState == INST_DW_CACHE_TYPE) {
                long loadingId = 0;
                try {
                    loadingId = startDownload(downloadManager, 0);
                    handleDownloadUrl(0, downloadManager, loadingId, "Идет установка...");
                    installState = INST_UNZIP_CACHE_TYPE;
                    saveInstallState(preferences, installState);
                } catch (InterruptedException e) {
                    Log.e(TAG, "handleActionUpdate: interrupted");
                } catch (Exception e) {
                    // Only an id that was really enqueued is removed; the id stays 0 when
                    // startDownload itself threw.
                    if (loadingId > 0) {
                        try {
                            downloadManager.remove(loadingId);
                        } catch (Exception e2) {
                            Log.e(TAG, "handleActionInstall: DownloadManager.remove() error " + e2.getMessage());
                        }
                    }
                    sendErrorToActivity(e, "Download cache");
                    return;
                }
            }

            // Unzips slot 0 into the client or chance folder chosen by the install type; for slot
            // 0, unzip empties that folder first.
            if (installState == INST_UNZIP_CACHE_TYPE) {
                try {
                    unzip(installType, 0, "Идет установка...");
                    installState = INST_DW_APK;
                    saveInstallState(preferences, installState);
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    Log.e(TAG, "handleActionUpdate: interrupted");
                } catch (Exception e) {
                    sendErrorToActivity(e, "Unzip cache");
                    return;
                }
            }

            // The apk archive (slot 2) is downloaded before the samp archive (slot 1), but both
            // are unzipped only after both downloads have finished.
            if (installState == INST_DW_APK) {
                long loadingId = 0;
                try {
                    loadingId = startDownload(downloadManager, 2);
                    handleDownloadUrl(2, downloadManager, loadingId, "Идет установка...");
                    installState = INST_DW_SAMP;
                    saveInstallState(preferences, installState);
                } catch (InterruptedException e) {
                    Log.e(TAG, "handleActionUpdate: interrupted");
                } catch (Exception e) {
                    if (loadingId > 0) {
                        downloadManager.remove(loadingId);
                    }
                    sendErrorToActivity(e, "Download apk");
                    return;
                }
            }

            if (installState == INST_DW_SAMP) {
                long loadingId = 0;
                try {
                    loadingId = startDownload(downloadManager, 1);
                    handleDownloadUrl(1, downloadManager, loadingId, "Идет установка...");
                    installState = INST_UNZIP_SAMP;
                    saveInstallState(preferences, installState);
                } catch (InterruptedException e) {
                    Log.e(TAG, "handleActionUpdate: interrupted");
                } catch (Exception e) {
                    if (loadingId > 0) {
                        downloadManager.remove(loadingId);
                    }
                    sendErrorToActivity(e, "Unzip apk");
                    return;
                }
            }

            // The samp archive is unpacked into the chance folder.
            if (installState == INST_UNZIP_SAMP) {
                try {
                    unzip(installType, 1, "Идет установка...");
                    installState = INST_UNZIP_APK;
                    saveInstallState(preferences, installState);

                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    Log.e(TAG, "handleActionUpdate: interrupted");
                } catch (Exception e) {
                    sendErrorToActivity(e, "Download samp");
                    return;
                }
            }

            // The apk archive is unpacked into the first private external files folder.
            if (installState == INST_UNZIP_APK) {
                try {
                    unzip(installType, 2, "Идет установка...");
                    installState = INST_APK;
                    saveInstallState(preferences, installState);

                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception e) {
                    sendErrorToActivity(e, "Unzip samp");
                    return;
                }
            }

            // Released here because the remaining step waits on the user rather than on downloads
            // or unpacking.
            if ((wakeLock != null) && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // The unpacked apk must be installed by the user. Completion is detected when the
            // client package's lastUpdateTime rises above the value read before the wait, checked
            // every two seconds.
            if (installState == INST_APK) {
                message = "Установите apk GTA SA:MP !";
                displayNotification(message);

                long clientUpdTime = getClientUpdateTime();
                apkInstalled = false;

                // Loops until the package update time changes or apkInstalled turns true; there is
                // no time limit, so the call stays here until the user installs.
                while (true) {
                    if (!apkInstalled) {
                        if (getClientUpdateTime() > clientUpdTime) {
                            sendInfoToActivity("#_APK_INSTALLED_#", "", -1, "", "");
                            break;
                        }
                        sendInfoToActivity("Установите apk...", "", -1, "", "");
                        try {
                            TimeUnit.SECONDS.sleep(2);
                        } catch (Exception e) {
                            Log.e(TAG, "handleActionInstall: " + e.getMessage());
                            sendErrorToActivity(e, "Install apk");
                        }
                        continue;
                    }
                    break;
                }
                apkInstalled = false;

                // Saved only after the wait, so a restart during the wait repeats the wait and not
                // the downloads.
                installState = INST_FINISHED;
                saveInstallState(preferences, installState);
            }

            if (notificationManager != null) notificationManager.cancel(1);
            installing = false;
        } else if (ACTION_UPDATE.equals(action)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Saved install steps (0 to 8) all lie below UPD_STARTED, so max() turns them into a
            // fresh update start, while a saved update step from 1001 up is kept and resumed. For
            // example, a saved 8 becomes 1000 and a saved 1002 stays 1002.
            installState = Math.max(getInstallState(preferences), UPD_STARTED);
            // Pending newer descriptors written by the update check; only slots whose descriptor
            // is not null take part in the blocks below.
            ZipUrl urlCache = getZipUrlFromPreferences(preferences, KEY_UPDATE_0);
            ZipUrl urlSamp = getZipUrlFromPreferences(preferences, KEY_UPDATE_1);
            ZipUrl urlApk = getZipUrlFromPreferences(preferences, KEY_UPDATE_2);

            // files is the total shown in each progress label.
            int files = 0;
            if (urlCache != null) files++;
            if (urlSamp != null) files++;
            if (urlApk != null) files++;

            // Install type saved by the last install; 100 sends slot 3 to the client folder, as it
            // does in unzip.
            int installTypeUpd = getInstallType(preferences);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            displayNotificationAsFg(1, "Обновление", "Надо обновить :)", ActivityUpdate.class);

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SAMP-Mobile::Wakelock");
                wakeLock.acquire(2 * 60 * 60 * 1000L /*2 hours*/);
            }

            String message = "";

            DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Exception e = new Exception("В системе отсутствует DownloadManager");
                sendErrorToActivity(e);
                return;
            }

            // Fresh update start: keep the nickname and clear old archives from the download
            // folders, but leave the installed files in place.
            if (installState == UPD_STARTED) {
                try {
                    sendInfoToActivity("Обновление", "Начало обновления", 0, "", "");

                    String nick = getNickFromSettings();
                    if (!nick.isEmpty()) {
                        setUserLogin(preferences, nick);
                    }

                    File publicDir = getDownloadDir(preferences, this);
                    if ((publicDir != null) && (publicDir.exists())) {
                        deleteFiles(publicDir);
                    }

                    File downloadDirectory = getDownloadDirectory();
                    if (downloadDirectory != null) {
                        deleteDir(downloadDirectory);
                    }

                    installState = UPD_TEXDB;
                    saveInstallState(preferences, installState);
                } catch (Exception e) {
                    sendErrorToActivity(e);
                    return;
                }
            }

            // Labels are numbered over the slots present only. With cache and apk updates but no
            // samp update, files is 2 and the labels read 1 of 2 and 2 of 2.
            String number = "";
            int i = 1;
            if (urlCache != null) {
                number = "Обновление  " + i + " из " + files;
                i++;
            }
            // UPD_TEXDB means ready to download the next slot and UPD_DW1 means downloaded and
            // ready to unzip. Each slot's unzip sets UPD_TEXDB again so the next slot's download
            // block runs, and the apk slot ends in UPD_DW2.
            if (installState == UPD_TEXDB) {
                if ((urlCache != null)) {
                    // For type 100 the whole client folder is removed, since unzip places slot 3
                    // there; for other types only the chance files folder is thinned out, keeping
                    // the entries in keepDirs and keepDirsTexdb.
                    if (installTypeUpd == 100) {
                        File clientDir = new File(getClientPath(this, ""));
                        deleteDir(clientDir);
                    } else {
                        File filesDir = new File(getChancePath(this, "/files/"));
                        final String clientPath = filesDir.getPath();
                        StringBuilder result = new StringBuilder();

                        File[] filesInDir = filesDir.listFiles();
                        if (filesInDir == null) {
                            result.append("Нет файлов вообще");
                        } else {
                            for (File file : filesInDir) {
                                String fname = file.getName();

                                boolean isDelete = true;
                                // Exact name match on top-level entries; any other entry, file or
                                // folder, is deleted.
                                for (String keep : keepDirs) {
                                    if (fname.equals(keep)) {
                                        isDelete = false;
                                        break;
                                    }
                                }

                                if (isDelete) {
                                    if (file.isDirectory()) {
                                        deleteDir(file);
                                    } else {
                                        file.delete();
                                    }
                                } else {
                                    String shortPath = file.getPath().replace(clientPath, "*/");
                                    result.append(shortPath).append("\n");
                                }
                            }

                            File texdbDir = new File(filesDir, "texdb");
                            File[] texdbFiles = texdbDir.listFiles();
                            if (texdbFiles == null) {
                                result.append("Нет файлов в texdb");
                            } else {
                                String texdbPath = texdbDir.getPath();
                                for (File file : texdbFiles) {

                                    String filePath = file.getPath();

                                    boolean isDelete = true;
                                    // Matches the full path, so <files>/texdb/samp.img is kept
                                    // while any other entry in texdb, such as
                                    // <files>/texdb/other.img, is deleted.
                                    for (String keep : keepDirsTexdb) {
                                        if (filePath.equals(texdbPath + keep)) {
                                            isDelete = false;
                                            break;
                                        }
                                    }

                                    if (isDelete) {
                                        if (file.isDirectory()) {
                                            deleteDir(file);
                                        } else {
                                            file.delete();
                                        }
                                    } else {
                                        String shortPath = file.getPath().replace(clientPath, "*/");
                                        result.append(shortPath).append("\n");
                                    }
                                }
                            }
                        }
                    }

                    // Downloads slot 3, the pending cache descriptor; the helpers read it from the
                    // update_0 key that belongs to this slot.
                    long id = 0;
                    try {
                        id = startDownload(downloadManager, 3);
                        handleDownloadUrl(3, downloadManager, id, number);
                        installState = UPD_DW1;
                        saveInstallState(preferences, installState);
                    } catch (Exception e) {
                        if (id > 0) {
                            downloadManager.remove(id);
                        }
                        sendErrorToActivity(e);
                        return;
                    }
                }
            }

            // The unzip runs after the download has saved UPD_DW1; the state is saved before the
            // sleep, so an interrupt there loses nothing.
            if (installState == UPD_DW1) {
                if ((urlCache != null)) {
                    try {
                        unzip(installTypeUpd, 3, number);
                        installState = UPD_TEXDB;
                        saveInstallState(preferences, installState);

                        // Moves the descriptor from update_0 to the installed cache key and blanks
                        // update_0, so later update checks compare against the new version.
                        saveZipUrlToPreferences(preferences, 0, 3, urlCache);

                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        sendErrorToActivity(e);
                        return;
                    }
                }
            }

            String number2 = "";
            if (urlSamp != null) {
                number2 = "Обновление  " + i + " из " + files;
                i++;
            }
            // Same two steps for slot 4, the samp update; with no samp update the state stays
            // UPD_TEXDB and control passes on to the apk slot.
            if (installState == UPD_TEXDB) {
                if ((urlSamp != null)) {
                    long id1 = 0;
                    try {
                        id1 = startDownload(downloadManager, 4);
                        handleDownloadUrl(4, downloadManager, id1, number2);
                        installState = UPD_DW1;
                        saveInstallState(preferences, installState);
                    } catch (Exception e) {
                        if (id1 > 0) {
                            downloadManager.remove(id1);
                        }
                        sendErrorToActivity(e);
                        return;
                    }
                }
            }
            if (installState == UPD_DW1) {
                if ((urlSamp != null)) {
                    try {
                        unzip(installTypeUpd, 4, number2);

                        saveZipUrlToPreferences(preferences, 1, 4, urlSamp);

                        installState = UPD_TEXDB;
                        saveInstallState(preferences, installState);
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException ex) {
                        Log.e(TAG, "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        sendErrorToActivity(e);
                        return;
                    }
                }
            }

            String number3 = "";
            if (urlApk != null) {
                number3 = "Обновление  " + i + " из " + files;
            }

            if (installState == UPD_TEXDB) {
                if ((urlApk != null)) {
                    long id2 = 0;
                    try {
                        id2 = startDownload(downloadManager, 5);
                        handleDownloadUrl(5, downloadManager, id2, number3);
                        installState = UPD_DW1;
                        saveInstallState(preferences, installState);
                    } catch (Exception e) {
                        if (id2 > 0) {
                            downloadManager.remove(id2);
                        }
                        sendErrorToActivity(e);
                        return;
                    }
                }
            }
            // Once the apk update is unpacked, UPD_DW2 sends the flow into the install wait below.
            if (installState == UPD_DW1) {
                if ((urlApk != null)) {
                    try {
                        unzip(installTypeUpd, 5, number3);

                        saveZipUrlToPreferences(preferences, 2, 5, urlApk);

                        installState = UPD_DW2;
                        saveInstallState(preferences, installState);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        sendErrorToActivity(e);
                        return;
                    }
                }
            }

            if ((wakeLock != null) && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Same wait as in the install flow: the unpacked apk has to be installed by the user
            // before the update counts as done.
            if (installState == UPD_DW2) {
                message = "Установите apk GTA SA:MP !";
                displayNotification(message);

                long clientUpdTime = getClientUpdateTime();
                apkInstalled = false;

                while (true) {
                    if (!apkInstalled) {
                        if (getClientUpdateTime() > clientUpdTime) {
                            sendInfoToActivity("#_APK_INSTALLED_#", "", -1, "", "");
                            break;
                        }
                        sendInfoToActivity("Установите apk...", "", -1, "", "");
                        try {
                            TimeUnit.SECONDS.sleep(2);
                        } catch (Exception e) {
                            Log.e(TAG, "handleActionInstall: " + e.getMessage());
                            sendErrorToActivity(e);
                        }
                        continue;
                    }
                    break;
                }
                apkInstalled = false;
                installState = 0;
                saveInstallState(preferences, installState);
            }

            // Reset whether or not an apk step ran, so the next update starts again at
            // UPD_STARTED.
            installState = 0;
            saveInstallState(preferences, installState);

            // Tells the update screen that the flow is over; error paths return earlier and report
            // through sendErrorToActivity instead.
            sendInfoToActivity("#_UPDATE_FINISH_#", "", -1, "", "");
            if (notificationManager != null) notificationManager.cancel(1);
            updating = false;
        } else if (ACTION_CLEAR.equals(action)) {
            // The preferences field may still be null if this is the first action in the process;
            // getDownloadDir then falls back to the private DL folder. Client and chance folders
            // are then removed with the path-based deleteFiles, which runs rm -r, while the File
            // overload only empties folders.
            File downloadDir = getDownloadDir(preferences, this);
            if (downloadDir != null) {
                deleteFiles(downloadDir);
            }

            File privateDir = getPrivateDownloadDir(this);
            if (privateDir != null) {
                deleteFiles(privateDir);
            }

            Application application = this.getApplication();
            String path1 = getClientPath(application, "");
            if (deleteFiles(path1)) {
                Log.d(TAG, "handleActionClearDirs: OK " + path1);
            } else {
                Log.e(TAG, "handleActionClearDirs: CANNOT del " + path1);
            }
            String path2 = getChancePath(application, "");
            if (deleteFiles(path2)) {
                Log.d(TAG, "handleActionClearDirs: OK " + path2);
            } else {
                Log.e(TAG, "handleActionClearDirs: CANNOT del " + path2);
            }
            clearing = false;
        } else if (ACTION_SERVERS.equals(action)) {
            // Runs synchronously on the worker thread and clears loadingServers itself on every
            // return.
            loadServers();
        } else if (ACTION_HELPS.equals(action)) {
            // Picks the dark or the light help list; the choice is then resolved through
            // getDirectLinkFromGoogleApis, which returns an empty string on failure.
            boolean isDark = intent.getBooleanExtra("isDark", false);

            String urlAddress = "https://storage.cloud.google.com/example-bucket/json/js_help.json";
            if (isDark) {
                urlAddress = "https://storage.cloud.google.com/example-bucket/json/js_dark_help.json";
            }
            urlAddress = getDirectLinkFromGoogleApis(urlAddress);

            // The base URL only satisfies the Retrofit builder; the call is given the full
            // resolved URL.
            Retrofit retrofitH = new Retrofit.Builder()
                    .baseUrl("https://host")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            LauncherApi helpApi = retrofitH.create(LauncherApi.class);
            Call<HelpList> callH = helpApi.getHelps(urlAddress);
            Response<HelpList> answerH;
            try {
                answerH = callH.execute();
            } catch (Exception e) {
                sendInfoToMainActivity(2, "", "Ошибка при получении подсказок!");
                helpsLoading = false;
                return;
            }

            // Non-2xx answers are reported with their code; the nested check for exactly 200 sends
            // any other 2xx code to the same kind of error.
            if (!answerH.isSuccessful()) {
                sendInfoToMainActivity(2, "", "Неудачный запрос к серверу - " + answerH.code());
                helpsLoading = false;
            } else {
                if (answerH.code() == 200) {
                    HelpList helpList = answerH.body();
                    if (helpList == null) {
                        sendInfoToMainActivity(2, "", "Нет данных для загрузки c сервера");
                        helpsLoading = false;
                        return;
                    }

                    final List<Question> listHelp = helpList.getQuestions();
                    // Help pages are cached as files named by list position (0.html, 1.html and so
                    // on), matching the order of the names broadcast below.
                    File dir = new File(getCacheDir(), "help");

                    // The folder must first exist and then be emptied of old pages; both calls
                    // must return true, otherwise no page is written and an error is broadcast.
                    if (FileUtils.makeDirs(dir) && deleteFiles(dir)) {
                        ArrayList<String> listQuest = new ArrayList<>();
                        for (int i = 0; i < listHelp.size(); i++) {
                            String name = listHelp.get(i).getName();
                            listQuest.add(name);
                            String desc = listHelp.get(i).getDescription();

                            File helpFile = new File(dir, i + ".html");
                            BufferedWriter fout;
                            try {
                                // A failed write is only logged, so one missing page does not stop
                                // the others.
                                fout = new BufferedWriter(new FileWriter(helpFile));
                                fout.write(desc);
                                fout.flush();
                                fout.close();
                            } catch (Exception e) {
                                Log.e(TAG, "handleActionLoadHelps: ", e);
                            }
                        }

                        // Mode 2 marks the help result on the MAIN_INFO channel; the question
                        // names go along in list order.
                        Intent intentA = new Intent("com.torleren.launcher.MAIN_INFO");
                        intentA.putExtra("mode", 2);
                        intentA.putExtra("param", "OK");
                        intentA.putExtra("error", "");
                        intentA.putStringArrayListExtra("list", listQuest);
                        sendBroadcast(intentA);

                        helpsLoading = false;
                    } else {
                        sendInfoToMainActivity(2, "", "cache files error");
                        helpsLoading = false;
                    }
                } else {
                    sendInfoToMainActivity(2, "", "Неудачный запрос к серверу " + answerH.code());
                    helpsLoading = false;
                }
            }

        } else if (ACTION_SHOPS.equals(action)) {

            // Kept from an earlier action when already set; otherwise loaded here because saveShop
            // and the error helpers use this field.
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }

            // The doubling counter loads asynchronously and reports through DoublingCallback,
            // independently of the shop list fetched synchronously below.
            Retrofit retrofitDoubling = new Retrofit.Builder()
                    .baseUrl("https://dl.launcher.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            LauncherApi doublingApi = retrofitDoubling.create(LauncherApi.class);
            doublingApi.getDoubling(serverUrl + "/donate/doubling_donate.php")
                    .enqueue(new DoublingCallback(this));

            Retrofit retrofitShops = new Retrofit.Builder()
                    .baseUrl("https://dl.launcher.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            LauncherApi shopApi = retrofitShops.create(LauncherApi.class);

            Call<ShopList> callSh = shopApi.getShops(serverUrl + "/donate/donate.php");
            Response<ShopList> answerSh;
            try {
                answerSh = callSh.execute();
            } catch (Exception e) {
                sendErrorToShopMainActivity("Ошибка при получении данных о ценах!");
                return;
            }

            if (!answerSh.isSuccessful()) {
                sendErrorToShopMainActivity("Неудачный запрос к серверу - " + answerSh.code());
            } else {
                if (answerSh.code() == 200) {
                    ShopList shopList = answerSh.body();
                    if (shopList == null) {
                        sendErrorToShopMainActivity("Нет данных для загрузки c сервера");
                        return;
                    }

                    final List<Shop> listShop = shopList.getBuy();

                    Gson shopGson = new Gson();
                    // The whole list is stored as JSON under the shop key, and the same JSON is
                    // broadcast with mode 3 and param OK.
                    String shopString = shopGson.toJson(shopList, ShopList.class);
                    saveShop(preferences, shopString);
                    Intent intentA = new Intent("com.torleren.launcher.MAIN_INFO");
                    intentA.putExtra("mode", 3);
                    intentA.putExtra("param", "OK");
                    intentA.putExtra("error", "");
                    intentA.putExtra("list", shopString);
                    sendBroadcast(intentA);

                    // Only entries of type 1 with a non-empty image URL get an image download;
                    // each is queued asynchronously, and ShopImageCallback receives the target
                    // folder, the file name and the source URL.
                    File dir = new File(getCacheDir(), "shop");
                    if (FileUtils.makeDirs(dir)) {
                        for (int i = 0; i < listShop.size(); i++) {
                            Shop shop = listShop.get(i);
                            int cat = shop.getType();
                            if (cat == 1) {
                                String imgUrl = shop.getImg();
                                if (!imgUrl.isEmpty()) {
                                    // The file name is derived from the URL itself, so one image
                                    // URL always maps to the same cached file.
                                    String fileName = getFileNameFromUrl(imgUrl);
                                    shopApi.downloadImage(imgUrl).enqueue(new ShopImageCallback(this, dir, fileName, imgUrl));
                                }
                            }
                        }
                    }
                    // Cleared once the image downloads are queued, not when they finish.
                    shopsLoading = false;
                } else {
                    sendErrorToShopMainActivity("Неудачный запрос к серверу " + answerSh.code());
                }
            }
        } else if (ACTION_PAY.equals(action)) {
            String url = intent.getStringExtra("url");

            Retrofit retrofitPay = new Retrofit.Builder()
                    .baseUrl("https://dl.launcher.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            LauncherApi payApi = retrofitPay.create(LauncherApi.class);

            // Queued asynchronously; the handler returns at once and PayCallback, given this
            // service, handles the answer.
            payApi.getPayUrl(url).enqueue(new PayCallback(this));
        }
    }

    /**
     * Clears the busy flags for install, update and server loading so the UI can start them again;
     * the other flags keep their values.
     */
    @Override
    public void onDestroy() {
        installing = false;
        updating = false;
        loadingServers = false;
        super.onDestroy();
    }

    /**
     * Ignored while an install is pending. The flag is set before startService and cleared again
     * if startService throws, for example when the system refuses a background start.
     */
    public static void installIt(Context context, int type) {
        if (installing) return;
        installing = true;
        Intent intent = new Intent(context, SampService.class);
        intent.setAction(ACTION_INSTALL);
        intent.putExtra("type", type);

        try {
            context.startService(intent);
        } catch (Exception e) {
            installing = false;
        }
    }

    /**
     * Same guard as installIt; updating is cleared by the update flow, by
     * sendErrorToActivity(Exception) or by onDestroy.
     */
    public static void updateIt(Context context) {
        if (updating) return;
        updating = true;
        Intent intent = new Intent(context, SampService.class);
        intent.setAction(ACTION_UPDATE);
        context.startService(intent);
    }

    /**
     * The cache-URL choice is stored statically because loadServers reads it later on the worker
     * thread.
     */
    public static void loadServers(Context context, boolean loadCacheUrls) {
        if (loadingServers) return;
        SampService.loadCacheUrls = loadCacheUrls;
        loadingServers = true;
        Intent intent = new Intent(context, SampService.class);
        intent.setAction(ACTION_SERVERS);
        context.startService(intent);
    }

    /**
     * Used by both flows to keep the nickname that was read before the folders are wiped.
     */
    public static void setUserLogin(SharedPreferences preferences, String login) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_login", login);
        editor.apply();
    }

    public static String getUserLogin(SharedPreferences preferences) {
        return preferences.getString("user_login", "");
    }

    /**
     * Extracts the archive of one slot into the folder its content belongs in, after checking free
     * space, and reports progress on the way. Slots 1 and 4 go to the chance folder; slots 0 and 3
     * go to the client folder for type 100 and to the chance folder otherwise; slots 2 and 5 go to
     * the first private external files folder.
     */
    public final void unzip(int install_type, int zipIndex, String part) throws Exception {
        File outDir;

        if (zipIndex == 1) outDir = new File(getChancePath(this, "/"));
        else if (zipIndex == 4) outDir = new File(getChancePath(this, "/"));
        else if ((zipIndex == 0) || (zipIndex == 3)) {
            if (install_type == 100) {
                outDir = new File(getClientPath(this, ""));
            } else outDir = new File(getChancePath(this, ""));
        } else outDir = getPrivateDownloadDir(this);

        // Only the initial cache unzip empties its target first; update slot 3 relies on the
        // cleanup done earlier in the update flow.
        if (zipIndex == 0) {
            if ((outDir != null) && outDir.exists()) deleteFiles(outDir);
        }

        // startDownload saved the zip as <descriptor name>.zip in whichever download folder
        // is_public_dir points at.
        ZipUrl zipUrl = getZipUrlFromPreferences(preferences, progressZurlKeys[zipIndex]);
        File privateDownloadDir = getDownloadDir(preferences, this);
        File zipFile = new File(privateDownloadDir, zipUrl.getName() + ".zip");
        int percentEnd = progressPercentUZ[zipIndex];
        int percentEnd2 = progressPercentInfo[zipIndex];

        // allSize sums the uncompressed sizes from the zip directory; entries of unknown size (-1)
        // are skipped, so the total can come out lower than what is written.
        long allSize = 0;
        long unzippedSize = 0;
        long realUnzippedSize = 0;
        long updatePartSize = 1024 * 1024; // 1Mb

        ZipFile zFile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            long size = entry.getSize();
            if (size > 0) allSize += size;
        }
        zFile.close();

        // Free space is checked on the shared external storage root, in whole megabytes with a 20
        // MB margin. For example, 500 MB of entries gives 520, and with 400 MB free the error asks
        // to free 120 MB.
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(rootPath);
        long availableSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        long realAllSize = allSize / (1024 * 1024) + 20; // +20Mb margin
        long realAvailableSize = availableSize / (1024 * 1024);
        if (realAllSize > realAvailableSize) {
            String errorText = "Мало памяти для распаковки " + zipFile.getName() +
                    "\nФайлы " + realAllSize + "MB, " +
                    "свободно " + realAvailableSize + "MB. " +
                    "Освободите " + (realAllSize - realAvailableSize) + "MB !";
            throw new Exception(errorText);
        }

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        ZipEntry ze;
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Canonical paths resolve .. segments and links, so an entry such as ../x that would
            // land outside outDir is rejected before anything is written.
            String outDirPath = (outDir != null ? outDir : new File("")).getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                File file = new File(outDir, name);
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(outDirPath) && !filePath.startsWith(outDirPath + File.separator)) {
                    throw new IOException("Invalid zip entry: " + name);
                }
                // Parent folders are created as needed because an archive may list files without
                // separate folder entries.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory()) continue;

                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                        unzippedSize += count;
                        realUnzippedSize += count;
                        // Progress goes out each time more than 1 MB has been written since the
                        // last report, rather than after every buffer, which limits broadcasts and
                        // notification updates.
                        if (realUnzippedSize > updatePartSize) {
                            sendProgressInfo(part, zipFile.getName(), unzippedSize, allSize, percentEnd, percentEnd2);
                            realUnzippedSize = 0;
                        }

                        // Checked after every buffer, so a stop takes effect within 8 KB of
                        // output.
                        if (stopRequested) {
                            stopRequested = false;
                            throw new Exception("#_STOP_BY_USER_#");
                        }
                    }
                } finally {
                    fout.close();
                }
                stat.restat(rootPath);
            }
        } finally {
            zis.close();
        }

        // Overwrites the extracted archive with a single byte, freeing its space while keeping the
        // file; a failure here is only logged.
        try {
            OutputStream out = new FileOutputStream(zipFile);
            out.write(0);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.d(TAG, "unzip: fail to reset file size");
        }

        // Final report with the bytes written so far; sendProgressInfo clamps it to the slot's end
        // value.
        sendProgressInfo(part, zipFile.getName(), unzippedSize, allSize, percentEnd, percentEnd2);
    }

    /**
     * Turns a byte count into the overall percentage for the notification and the install screen;
     * sizes are shown in whole megabytes by integer division, so 1.9 MB shows as 1.
     */
    public final void sendProgressInfo(String info1, String info2, long curr, long total, int percentStart, int percentEnd) {
        float percent = computeProgress(curr, total, percentStart, percentEnd);
        // Clamped because the bytes written can exceed the summed entry sizes.
        if (percent > percentEnd) {
            percent = percentEnd;
        }

        long curr_mb = curr / (1024 * 1024);
        long total_mb = total / (1024 * 1024);

        String notificationText = "Распаковка " + info2 + " " + String.format(Locale.US, "%.2f", percent) + "%";
        displayNotification(notificationText);
        sendInfoToActivity(info1, "Распаковка " + info2, (int) percent, curr_mb + " из " + total_mb + " MB", "");
    }

    /**
     * Maps curr/total linearly onto percentStart..percentEnd. For example, 30 MB of 60 MB with the
     * range 0–60 gives 60 × 30 / 60 + 0 = 30, and a total of 0 gives percentStart.
     */
    public final float computeProgress(long curr, long total, int percentStart, int percentEnd) {
        float result = (percentEnd - percentStart) * 1.0f;

        if (total == 0) {
            result = 1.0f * percentStart;
        } else {
            result = result * curr / total + percentStart;
        }

        // The 0.1 floor also catches negative results, such as those from the total of -1 that
        // DownloadManager reports while the size is unknown.
        if (result < 0.1f) return 0.1f;
        else return result;
    }

    /**
     * Returns the DownloadManager id for a slot and enqueues a new download only when none is
     * saved. The file goes to the DL folder from getStorage; if enqueuing there throws, it retries
     * into the public Downloads subfolder and records that choice in is_public_dir for
     * getDownloadDir.
     */
    public final long startDownload(DownloadManager downloadManager, int id) {
        // A saved id of 0 or more means a download was already enqueued for this slot, so a
        // restarted service follows it instead of starting over.
        long loadingId = preferences.getLong(progressDownloadKeys[id], -1);

        if (loadingId < 0) {
            ZipUrl zipUrl = getZipUrlFromPreferences(preferences, progressZurlKeys[id]);
            String path = Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(path);

            if ((id == 2) || (id == 1)) {
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (Exception e) {
                    Log.e(TAG, "startDownload: " + e.getMessage());
                }
            }

            Uri uri;
            String uriString = zipUrl.getUrl();
            // Storage browser links are exchanged for the direct media link first.
            if (uriString.startsWith("https://storage.cloud.google.com/")) {
                uriString = getDirectLinkFromGoogleApis(uriString);
                uri = Uri.parse(uriString);
            } else {
                uri = Uri.parse(uriString);
            }

            File directory = getStorage(this);
            File localFile = new File(directory, zipUrl.getName() + ".zip");
            // An old file of the same name is removed first, so the new download does not collide
            // with a leftover file.
            if (localFile.exists()) localFile.delete();

            Uri destUri = Uri.fromFile(localFile);
            DownloadManager.Request request = createRequest(uri, zipUrl);
            request.setDestinationUri(destUri);

            try {
                loadingId = downloadManager.enqueue(request);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("is_public_dir", false);
                    editor.apply();
                }
            } catch (Exception e2) {
                // Fallback destination; any existing file there is removed first in the same way.
                File publicDir = getDownloadDirectory();
                File publicFile = new File(publicDir, zipUrl.getName() + ".zip");
                if (publicFile.exists()) publicFile.delete();
                request = createRequest(uri, zipUrl);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        PUBLIC_DL_DIR + File.separator + zipUrl.getName() + ".zip");
                loadingId = downloadManager.enqueue(request);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("is_public_dir", true);
                    editor.apply();
                }
            }

            // Saved at once so that a restart finds this id and follows it.
            saveDownloadId(preferences, progressDownloadKeys[id], loadingId);
        }
        return loadingId;
    }

    /**
     * Blocks until the slot's download succeeds, polling DownloadManager every two seconds and
     * forwarding percent and speed to the screen and the notification. It throws when the download
     * disappears, fails, stalls while paused or is asked to stop; each of those cases removes the
     * download and resets its saved id to -1, and success resets the id as well.
     */
    public final void handleDownloadUrl(int id, DownloadManager downloadManager, long loadingId, String part)
            throws Exception {
        ZipUrl zipUrl = getZipUrlFromPreferences(preferences, progressZurlKeys[id]);
        int percentStart = progressPercentStart[id];
        sendInfoToActivity(part, "Загрузка файла " + zipUrl.getName(), percentStart, "0.0MB/s", "");
        displayNotification("Загрузка " + zipUrl.getName() + " " + percentStart);

        // Pause budget: countPause grows by one per poll while paused with a network but no known
        // size, and the download is given up when countPause × 2 exceeds 120, on the 61st such
        // poll, roughly two minutes.
        int maxPause = 120;
        int countPause = 0;
        DownloadInfo downloadInfo = getLoadingStatus(downloadManager, loadingId);
        // A missing row means the download is gone, for example after the user removed it from the
        // system download list.
        if (downloadInfo == null) {
            clearDownload(downloadManager, loadingId, id);
            throw new Exception("Null status, loadingId " + loadingId + " file " + zipUrl.getName());
        }

        long lastLoaded = downloadInfo.bytesSoFar;
        long speed = 0;
        long lastInvoke = System.currentTimeMillis();
        int noSpeedCounter = 0;

        while (downloadInfo.status != DownloadManager.STATUS_SUCCESSFUL) {
            downloadInfo = getLoadingStatus(downloadManager, loadingId);

            if (downloadInfo == null) {
                clearDownload(downloadManager, loadingId, id);
                throw new Exception("Null status, loadingId " + loadingId + " file " + zipUrl.getName());
            }

            // A full disk on the samp download (slot 1) throws #_STOP_BY_RESTART_# up to two
            // times, counted in restart_count as 0 and then 1; the third time, and for any other
            // slot, the plain error is thrown and the count reset.
            if ((downloadInfo.status == DownloadManager.STATUS_FAILED) &&
                    (downloadInfo.reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)) {
                clearDownload(downloadManager, loadingId, id);
                long restarts = preferences.getLong("restart_count", 0);
                if ((id == 1) && (restarts < 2)) {
                    saveRestartsCount(preferences, restarts + 1);
                    throw new Exception("#_STOP_BY_RESTART_#");
                }
                saveRestartsCount(preferences, 0);
                throw new Exception("Недостаточно места для загрузки " + zipUrl.getName());
            }

            // Other failures build a message from the reason name, the reason code, the bytes so
            // far and the local URI.
            if (downloadInfo.status == DownloadManager.STATUS_FAILED) {
                clearDownload(downloadManager, loadingId, id);
                String result;
                result = zipUrl.getName() + " ";
                switch (downloadInfo.reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        result += "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        result += "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        result += "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        result += "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        result += "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        result += "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        result += "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        result += "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        result += "ERROR_UNKNOWN";
                        break;
                    default:
                        result += "ERROR DEFAULT, CODE=" + downloadInfo.reason;
                }
                result += " (" + downloadInfo.reason + ") " + downloadInfo.bytesSoFar + "/" +
                        downloadInfo.totalBytes + "\n";

                // Queried again only to add the local file URI; when the row is already gone, for
                // instance after the clearDownload above, null is appended instead.
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(loadingId);
                Cursor cur = downloadManager.query(query);
                if ((cur == null) || (!cur.moveToFirst())) {
                    result += "null";
                } else {
                    cur.moveToFirst();
                    String fUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    result += fUri;
                }
                if (cur != null) cur.close();

                result += "\n";
                throw new Exception("Ошибка при загрузке " + result);
            } else if (downloadInfo.status == DownloadManager.STATUS_RUNNING) {
                long loaded = downloadInfo.bytesSoFar;
                float percent = computeProgress(loaded, downloadInfo.totalBytes,
                        progressPercentStart[id], progressPercentDL[id]);
                // Speed is recomputed only when bytes arrived; otherwise the last value keeps
                // showing.
                long delta = loaded - lastLoaded;
                if (delta > 0) {
                    long deltaTime = System.currentTimeMillis() - lastInvoke;
                    lastInvoke = System.currentTimeMillis();
                    if (deltaTime <= 0) deltaTime = 2000;
                    // delta bytes over deltaTime ms gives bytes per millisecond, roughly kB/s, and
                    // the display divides by 1000 for MB/s. For example, 4,000,000 bytes in 2000
                    // ms gives 2000 and shows 2.0MB/s; a zero or negative time span is replaced by
                    // 2000 ms, the poll interval.
                    speed = delta / deltaTime;
                    lastLoaded = loaded;
                }

                if (delta == 0) noSpeedCounter++;
                else noSpeedCounter = 0;

                if (noSpeedCounter > 2) noSpeedCounter = 0;

                int kbs = (int) speed;
                String percentInfo = String.format(Locale.US, "%.2f", percent) + "%";
                String speedInfo = String.format(Locale.US, "%.1f", kbs / 1000.0f) + "MB/s";
                sendInfoToActivity(part, "Загрузка файла " + zipUrl.getName(), (int) percent, speedInfo, "");
                displayNotification("Загрузка " + zipUrl.getName() + " " + percentInfo);
                countPause = 0;
            }

            // While paused without a network, the screen shows the slot's start percent and a
            // waiting message; a pause with a network counts toward the give-up limit only while
            // the total size is unknown.
            if (downloadInfo.status == DownloadManager.STATUS_PAUSED) {
                if (isNetworkAvailable()) {
                    if (downloadInfo.totalBytes <= 0) {
                        countPause++;
                    }

                    if ((countPause * 2) > maxPause) {
                        downloadManager.remove(loadingId);
                        saveDownloadId(preferences, progressDownloadKeys[id], -1);
                        throw new Exception("Кажется, что-то пошло не так...");
                    }
                } else {
                    sendInfoToActivity("Ожидание... WiFi? 3G/4G?", "Загрузка файла " + zipUrl.getName(),
                            progressPercentStart[id], "0.0MB/s", "");
                    displayNotification("Загрузка " + zipUrl.getName() + " (пауза)");
                }
            }

            // Checked once per poll, so a stop takes effect within about two seconds.
            if (stopRequested) {
                downloadManager.remove(loadingId);
                saveDownloadId(preferences, progressDownloadKeys[id], -1);
                stopRequested = false;
                throw new Exception("#_STOP_BY_USER_#");
            }
            TimeUnit.SECONDS.sleep(2);
        }

        // A finished download clears the full-disk restart count and the saved id.
        saveRestartsCount(preferences, 0);
        saveDownloadId(preferences, progressDownloadKeys[id], -1);
    }

    /**
     * Reports a shop failure with mode 3, clears the stored shop JSON and ends the shops loading
     * flag.
     */
    public final void sendErrorToShopMainActivity(String error) {
        int mode = 3;
        sendInfoToMainActivity(mode, "", error);
        saveShop(preferences, "");
        shopsLoading = false;
    }

    /**
     * Payment failure: the #PAY# prefix separates it from the plain shop-list errors sent with the
     * same mode 3. The service's preferences may be null here, which saveShop accepts.
     */
    public static void sendPayError(SampService service, String error) {
        service.sendInfoToMainActivity(3, "", "#PAY#" + error);
        saveShop(service.preferences, "");
        paying = false;
    }

    /**
     * Mode 3 broadcasts are told apart by param: OK for the shop list, PAY for a payment URL, IMG
     * for a cached image and X for the doubling counter.
     */
    public static void sendPayUrlToShopMainActivity(SampService service, String url) {
        int mode = 3;
        String param = "PAY";
        String error = "";
        Intent intentA = new Intent("com.torleren.launcher.MAIN_INFO");
        intentA.putExtra("mode", mode);
        intentA.putExtra("param", param);
        intentA.putExtra("error", error);
        intentA.putExtra("url", url);
        service.sendBroadcast(intentA);
    }

    /**
     * Carries the image's source URL, which is also the input that produced its cached file name.
     */
    public static void sendToActivityImg(SampService service, String imgUrl) {
        int mode = 3;
        String param = "IMG";
        String error = "";
        Intent intent = new Intent("com.torleren.launcher.MAIN_INFO");
        intent.putExtra("mode", mode);
        intent.putExtra("param", param);
        intent.putExtra("error", error);
        intent.putExtra("url", imgUrl);
        service.sendBroadcast(intent);
    }

    /**
     * The counter travels in the x extra.
     */
    public static void sendDoublingCounterMainActivity(SampService service, int counter) {
        int mode = 3;
        String param = "X";
        String error = "";
        Intent intent = new Intent("com.torleren.launcher.MAIN_INFO");
        intent.putExtra("mode", mode);
        intent.putExtra("param", param);
        intent.putExtra("error", error);
        intent.putExtra("x", counter);
        service.sendBroadcast(intent);
    }

    /**
     * Clears the background before saving the announcement as JSON, then sets announceLoaded, one
     * of the two flags the wait loop in loadServers polls. It uses service.preferences, which
     * loadServers sets before queuing the request.
     */
    public static void onAnnounceLoaded(SampService service, Announce announce) {
        announce.setBackground("");
        service.saveAnnounce(service.preferences, new Gson().toJson(announce, Announce.class));
        announceLoaded = true;
    }

    /**
     * Same preference keys as saveServerList and saveAnnounce, callable from code that holds a
     * SampService.
     */
    public static void storeServerList(SampService service, SharedPreferences prefs, String data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("servers_list", data);
        editor.apply();
    }

    public static void storeAnnounce(SampService service, SharedPreferences prefs, String data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("announce", data);
        editor.apply();
    }

    /**
     * Removing the download also cancels it if it is still running, and resetting the id keeps
     * startDownload from reusing it.
     */
    public final void clearDownload(DownloadManager downloadManager, long loadingId, int id) {
        downloadManager.remove(loadingId);
        saveDownloadId(preferences, progressDownloadKeys[id], -1);
    }

    /**
     * Shows the download in the system notification, allows mobile and Wi-Fi networks including
     * roaming, and takes the title and version text from the descriptor.
     */
    public final DownloadManager.Request createRequest(Uri uri, ZipUrl zipUrl) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(true)
                .setTitle("SAMP Mobile " + zipUrl.getName() + ".zip")
                .setDescription("v" + zipUrl.getVersion());
        return request;
    }

    /**
     * Reads the single row for this id; returns null when the row is missing, which callers treat
     * as a lost download.
     */
    public final DownloadInfo getLoadingStatus(DownloadManager downloadManager, long loadingId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(loadingId);

        Cursor cur = downloadManager.query(query);
        DownloadInfo result = new DownloadInfo();

        if ((cur == null) || (!cur.moveToFirst())) {
            if (cur != null) cur.close();
            return null;
        }

        cur.moveToFirst();
        result.status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
        result.reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
        result.bytesSoFar = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        result.totalBytes = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        cur.close();

        return result;
    }

    /**
     * Defaults describe a failed download with an unknown reason; getLoadingStatus overwrites all
     * four fields.
     */
    public static class DownloadInfo {
        public long bytesSoFar = 0;
        public long totalBytes = 0;
        public int status = DownloadManager.STATUS_FAILED;
        public int reason = DownloadManager.ERROR_UNKNOWN;
    }

    /**
     * Shows the ongoing notification and makes the service a foreground service. The tap target is
     * built as a back stack: parent activities declared in the manifest are walked up from
     * activityClass and placed ahead of it, so the array runs from root to target and the first
     * intent starts a fresh task.
     */
    public final void displayNotificationAsFg(int id, String title, String content, Class activityClass) {
        Intent resultIntent = new Intent(this, activityClass);

        PendingIntent resultPendingIntent;

        ArrayList<Intent> intents = new ArrayList<>();
        ComponentName cn = new ComponentName(this, activityClass);
        int index = intents.size();
        try {
            // Each parent is inserted at the same index, 0 at the start, which puts older
            // ancestors in front of younger ones.
            Intent newIntent = NavUtils.getParentActivityIntent(this, cn);
            while (newIntent != null) {
                intents.add(index, newIntent);
                newIntent = NavUtils.getParentActivityIntent(this, newIntent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }

        intents.add(resultIntent);
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to " + "TaskStackBuilder; cannot getPendingIntent");
        }

        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        intentArray[0] = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        resultPendingIntent = PendingIntent.getActivities(this, 0, intentArray, PendingIntent.FLAG_UPDATE_CURRENT, null);

        Notification notification;
        // Channels are required from API 26; creating an existing channel again has no effect, so
        // this can run on every call, and low importance keeps the frequent updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "SAMP Mobile install";
            String channelName = "Notification Channel for SAMP Mobile";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);

            Icon largeIcon = Icon.createWithResource(this, R.drawable.splash_icon);
            notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_cloud_download_black_24dp)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker("SAMP Mobile")
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent);

            notification = notificationBuilder.build();
        } else {
            compatBuilder = new NotificationCompat.Builder(this, "SAMP Mobile install");
            compatBuilder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
            compatBuilder.setContentTitle(title);
            compatBuilder.setContentText(content);
            compatBuilder.setTicker("SAMP Mobile");
            compatBuilder.setAutoCancel(true);
            compatBuilder.setContentIntent(resultPendingIntent);

            notification = compatBuilder.build();
        }

        // Uses the id it is given, while displayNotification and the cancel calls always use 1;
        // both flows pass 1.
        startForeground(id, notification);
    }

    /**
     * Changes only the text of the foreground notification, through the builder made by
     * displayNotificationAsFg.
     */
    public final void displayNotification(String text) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(text);
            notification = notificationBuilder.build();
        } else {
            compatBuilder.setContentText(text);
            notification = compatBuilder.build();
        }
        if (notificationManager != null) notificationManager.notify(1, notification);
    }

    /**
     * Broadcast on the INSTALL action. Callers pass -1 as percent when there is no percentage and
     * put marker texts such as #_APK_INSTALLED_# or #_STOP_BY_USER_# in info1 or error; a null
     * error is replaced so that extra is never null.
     */
    public final void sendInfoToActivity(String info1, String info2, int percent, String param, String error) {
        Intent intent = new Intent("com.torleren.launcher.INSTALL");
        intent.putExtra("mode", ACTION_INSTALL);
        if (error == null) error = "Message null";
        intent.putExtra("info1", info1);
        intent.putExtra("info2", info2);
        intent.putExtra("percent", percent);
        intent.putExtra("param", param);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * Broadcast for the main-screen loaders; mode identifies the job: 0 update check, 1 servers, 2
     * helps, 3 shop and payment.
     */
    public final void sendInfoToMainActivity(int mode, String param, String error) {
        Intent intent = new Intent("com.torleren.launcher.MAIN_INFO");
        intent.putExtra("mode", mode);
        if (error == null) error = "Message null";
        intent.putExtra("param", param);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * Error path of the update flow. A user stop empties the download folder and saves UPD_STARTED
     * so the next update starts from the beginning; any other error keeps the saved step, so the
     * next update resumes there.
     */
    public final void sendErrorToActivity(Exception e) {
        String message = e.getMessage();
        if (message == null) message = "Неизвестная ошибка";
        // The stop marker arrives as the message of an exception thrown by handleDownloadUrl or
        // unzip.
        if (message.startsWith("#_STOP_BY_USER_#")) {
            sendInfoToActivity("Остановка", "", -1, "", "#_STOP_BY_USER_#");

            File downloadDir = getDownloadDir(preferences, this);
            if (downloadDir != null) {
                deleteFiles(downloadDir);
            }

            saveInstallState(preferences, UPD_STARTED);
        } else {
            sendInfoToActivity("Ошибка!", "", -1, "", e.getMessage());
        }
        if (notificationManager != null) notificationManager.cancel(1);
        if ((wakeLock != null) && wakeLock.isHeld()) wakeLock.release();
        updating = false;
    }

    /**
     * Error path of the install flow; where names the failed step in the shown message. A user
     * stop deletes the chance folder, the client folder for type 100 and the downloaded archives,
     * and saves state 0 so the install restarts from scratch; other errors keep the saved step for
     * a resume.
     */
    public final void sendErrorToActivity(Exception e, String where) {
        String message = e.getMessage();
        if (message == null) message = "Неизвестная ошибка";
        if (message.startsWith("#_STOP_BY_USER_#")) {
            sendInfoToActivity("Остановка", "", -1, "", "#_STOP_BY_USER_#");
            deleteDir(new File(getChancePath(this, "")));
            if (installType == 100) {
                deleteDir(new File(getClientPath(this, "")));
            }
            File downloadDir = getDownloadDir(preferences, this);
            if (downloadDir != null) {
                deleteFiles(downloadDir);
            }
            saveInstallState(preferences, 0);
        } else {
            sendInfoToActivity("Ошибка!", "", -1, "", where + ":\n" + e.getMessage());
        }
        if (notificationManager != null) notificationManager.cancel(1);
        if ((wakeLock != null) && wakeLock.isHeld()) wakeLock.release();
        installing = false;
    }

    /**
     * The chance folder's settings come first; the client folder is read only when that gives an
     * empty nick.
     */
    public final String getNickFromSettings() {
        String settings = getSetNickFromSettings(getChancePath(this, "/SAMP/"));
        if (settings.isEmpty()) {
            return getSetNickFromSettings(getClientPath(this, "/SAMP/"));
        }
        return settings;
    }

    /**
     * Returns the value of the first name line inside the [client] section of settings.ini. It
     * returns an empty string when the file is missing, when no such line comes before the next
     * section, or when the line is commented out as #name. For example, Name = Player gives
     * Player, and a name line without '=' gives an empty nick.
     */
    public static String getSetNickFromSettings(String path) {
        ArrayList<String> nickLines = FileUtils.readLines(new File(path + "settings.ini"));
        if (nickLines == null) {
            return "";
        }

        boolean inClientPart = false;
        for (String str : nickLines) {
            // The section header must start the line exactly; other lines are compared trimmed and
            // lowercased.
            if (str.startsWith("[client]")) {
                inClientPart = true;
                continue;
            }
            if (!inClientPart) continue;
            String strLC = str.trim().toLowerCase();
            // Any line beginning with name counts, so a key such as nameX would also match.
            if (strLC.startsWith("name")) {
                String nickName = "";
                int index = str.indexOf("=");
                if (index >= 0) {
                    nickName = str.substring(index + 1).trim();
                }
                return nickName;
            } else if (strLC.startsWith("#name")) {
                return "";
            } else if (strLC.startsWith("[")) {
                break;
            }
        }
        return "";
    }

    @SneakyThrows
    public static void setNickFromNetwork(String nick, Context context) {
        String path = getChancePath(context, "/SAMP/");
        File sFile = new File(path + "settings.ini");
        ArrayList<String> settingsLines = FileUtils.readLines(sFile);

        if (settingsLines == null)
            throw new Exception("Не найден файл настроек settings.ini\n" + sFile.toString());

        boolean isClient = false;
        String strLC = "";
        for (int i = 0; i < settingsLines.size(); i++) {
            String s = settingsLines.get(i);
            if (s.startsWith("[client]")) {
                isClient = true;
                continue;
            }
            if (!isClient) continue;

            strLC = s.trim().toLowerCase();
            if (strLC.startsWith("name") || strLC.startsWith("#name")) {
                settingsLines.set(i, "name = " + nick);
                makeNewSettingsFile(sFile, settingsLines);
                return;
            } else if (strLC.startsWith("[")) {
                settingsLines.add(i, "name = " + nick);
                settingsLines.add(i + 1, "");
                makeNewSettingsFile(sFile, settingsLines);
                return;
            }
        }
        // Reached when there is no [client] section, or when it is the last section and has no
        // name line, since insertion happens only before a following header.
        throw new Exception("Ошибка при записи никнейма в файл настроек!\nНе найдена часть [client]");
    }

    /**
     * Rewrites the whole file with one newline-terminated line per entry; any failure, including a
     * failed create, is rethrown as a single exception carrying the nickname error text.
     */
    public static void makeNewSettingsFile(File file, ArrayList<String> settingsLines) throws Exception {
        String res = "";
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    String message = "Media was not created " + file.toString();
                    Log.e(TAG, message);
                    throw new Exception("Cannot create " + file.toString());
                }
            }
            BufferedWriter fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for (String str : settingsLines) {
                fout.write(str + "\n");
            }
            fout.close();
        } catch (Exception e) {
            res = e.getMessage();
        }

        if (!res.isEmpty()) {
            throw new Exception("Ошибка при записи никнейма в файл настроек!\n" + res);
        }
    }

    /**
     * Turns a Google Cloud Storage browser link into a direct download link. The bucket and object
     * path are split off, a metadata request goes to serverUrl under
     * storage/v2/b/<bucket>/o/<path>, and the mediaLink field of the JSON answer is returned.
     * Links of any other form come back unchanged; a failure, a non-200 answer or a missing field
     * gives an empty string.
     */
    public final String getDirectLinkFromGoogleApis(String urlString) {
        String result = urlString;
        String rootUrl = "https://storage.cloud.google.com/";
        if (!result.startsWith(rootUrl)) {
            return result;
        }
        String url = "";
        if (result.startsWith(rootUrl)) {
            // https://storage.cloud.google.com/<BUCKET>/<DIRECTORY>/.../<FILE>
            String bucketPath = result;
            bucketPath = bucketPath.replace(rootUrl, "");
            // With no slash after the bucket, url stays empty, so new URL throws and the method
            // returns an empty string.
            int i = bucketPath.indexOf("/");
            if (i > 0) {
                String bucket = bucketPath.substring(0, i);
                String path = bucketPath.substring(i + 1);
                path = path.replace("/", "/");

                url = serverUrl + "/storage/v2/b/" + bucket + "/o/" + path;
            }
        }
        HttpURLConnection urlConnection = null;
        try {
            URL urlJs = new URL(url);
            urlConnection = (HttpURLConnection) urlJs.openConnection();
            urlConnection.connect();

            String apiResult = null;
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream stream = urlConnection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(streamReader);

                StringBuilder builder = new StringBuilder();
                String s;
                while ((s = reader.readLine()) != null) {
                    builder.append(s);
                }
                reader.close();
                streamReader.close();
                apiResult = builder.toString();
            }
            if (apiResult != null) {
                JSONObject resJson = new JSONObject(apiResult);
                if (resJson.has("mediaLink")) {
                    return resJson.getString("mediaLink");
                }
            }
            return "";
        } catch (Exception e) {
            Log.e(TAG, "getDirectLinkFromGoogleApis: error");
            return "";
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * True only for letters a–z in either case and underscores, with at least one underscore:
     * Top_Link gives true, while toplink and top-link give false.
     */
    public static boolean isLatinLink(String str) {
        String lower = str.toLowerCase();
        int len = lower.length();
        for (int i = 0; i < len; i++) {
            char c = lower.charAt(i);
            if ((c < 'a') || (c > 'z')) {
                if (c != '_') return false;
            }
        }
        return lower.contains("_");
    }

    /**
     * Loads the announcement, player counts and server list in parallel, waits for them, merges
     * the player counts into the list and stores it as JSON. When loadCacheUrls is set it then
     * checks the zip list for newer versions of the installed archives and records them for the
     * update flow. Every return path clears loadingServers.
     */
    public final void loadServers() {
        serversLoaded = false;
        announceLoaded = false;
        loadError = "";
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serverList = null;
        serverPlayerList = null;

        // Resolved synchronously, before the asynchronous calls are queued.
        String url = "https://storage.cloud.google.com/example-bucket/json/js_info.json";
        url = getDirectLinkFromGoogleApis(url);
        // start loading announce
        Retrofit retrofitA = new Retrofit.Builder()
                .baseUrl("https://host")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        LauncherApi announceApi = retrofitA.create(LauncherApi.class);
        // AnnounceCallback receives this service; onAnnounceLoaded, which sets announceLoaded,
        // takes the service as its argument.
        announceApi.getAnnounce(url).enqueue(new AnnounceCallback(this));

        // start loading player counts for servers
        Retrofit retrofitP = new Retrofit.Builder()
                .baseUrl("https://dl.launcher.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        LauncherApi playersApi = retrofitP.create(LauncherApi.class);
        playersApi.getServerPlayers(serverUrl + "/samp-api/index.php")
                .enqueue(new ServerPlayersCallback(this));

        // start loading servers list
        String urlServers = "https://storage.cloud.google.com/example-bucket/json/js_servers.json";
        urlServers = getDirectLinkFromGoogleApis(urlServers);

        Retrofit retrofitS = new Retrofit.Builder()
                .baseUrl("https://host")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        LauncherApi serversApi = retrofitS.create(LauncherApi.class);

        Call<ServerList> callS = serversApi.getServers(urlServers);
        Announce announce = new Announce();

        callS.enqueue(new ServersCallback(this, announce));

        // wait for the announce and the servers list
        int pause = 200; // ms
        // Polls every 200 ms until both announceLoaded and serversLoaded are true. The only other
        // exit is a non-empty loadError, which blanks both stored values and reports the error
        // with mode 1; there is no timeout.
        while (!serversLoaded || !announceLoaded) {
            if (!loadError.isEmpty()) {
                String announceString = "";
                saveServerList(preferences, announceString);
                saveAnnounce(preferences, announceString);
                loadingServers = false;
                sendInfoToMainActivity(1, "", loadError);
                return;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(pause);
            } catch (Exception e) {
                Log.e(TAG, "handleActionInstall: " + e.getMessage());
            }
        }

        // wait a little for the player counts
        int attempts = 15;
        // Player counts are optional: at most 15 more polls of 200 ms, about 3 seconds, and then
        // the list goes out without them.
        while (attempts > 0 && serverPlayerList == null) {
            attempts--;
            try {
                TimeUnit.MILLISECONDS.sleep(pause);
            } catch (Exception e) {
                Log.e(TAG, "handleActionServersLoading: " + e.getMessage());
            }
        }

        ServerList serversToServer;
        if ((serverPlayerList != null) && (serverPlayerList.getServers() != null)) {
            serversToServer = serverList;
            ServerPlayerList playersList = serverPlayerList;

            List<Server> serversToResponse = serversToServer.getServers();
            if (serversToResponse == null) {
                serversToServer.setServers(new ArrayList<>());
            } else {
                List<ServerPlayer> playersListData = playersList.getServers();
                int size = serversToResponse.size();

                // Counts are matched by position, and only when both lists have the same length;
                // otherwise the servers keep the values they arrived with.
                if ((playersListData != null) && (playersListData.size() == size)) {
                    for (int i = 0; i < size; i++) {
                        Server serverToResponse = serversToResponse.get(i);
                        ServerPlayer serverPlayer = playersListData.get(i);

                        serverToResponse.setOnline(serverPlayer.getPlayers());
                        serverToResponse.setPing(serverPlayer.getPing());
                    }
                }
            }
        } else {
            // Without player data, each server gets fixed values: 400 online and a ping of 30.
            serversToServer = serverList;
            List<Server> serversToResponse = serversToServer.getServers();
            if (serversToResponse == null) {
                serversToServer.setServers(new ArrayList<>());
            } else {
                int size = serversToResponse.size();
                for (int i = 0; i < size; i++) {
                    Server serverToResponse = serversToResponse.get(i);
                    serverToResponse.setOnline(400);
                    serverToResponse.setPing(30);
                }
            }
        }

        // Stored under servers_list, and then mode 1 with OK is broadcast.
        Gson serversGson = new Gson();
        String serverListString = serversGson.toJson(serversToServer, ServerList.class);
        saveServerList(preferences, serverListString);

        sendInfoToMainActivity(1, "OK", "");

        // start loading update info
        if (loadCacheUrls) {
            // Second step, run only when the caller asked for cache URLs; its failures are
            // reported with mode 0 after the server list has already been delivered.
            String urlJsonUpdate = "https://storage.cloud.google.com/example-bucket/json/js_cache.json";
            urlJsonUpdate = getDirectLinkFromGoogleApis(urlJsonUpdate);
            Retrofit retrofitUpdates = new Retrofit.Builder()
                    .baseUrl("https://host")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            LauncherApi updatesApi = retrofitUpdates.create(LauncherApi.class);
            Call<List<ZipUrl>> callC = updatesApi.getZipUrls(urlJsonUpdate);

            Response<List<ZipUrl>> answer;
            try {
                answer = callC.execute();
            } catch (Exception e) {
                sendInfoToMainActivity(0, "", e.getMessage());
                loadingServers = false;
                return;
            }

            if (!answer.isSuccessful()) {
                sendInfoToMainActivity(0, "", "Неудачный запрос к серверу - " + answer.code());
            } else {
                if (answer.code() == 200) {
                    List<ZipUrl> zipUrlList = answer.body();
                    // The list must hold exactly seven descriptors, since indices 0 to 6 are
                    // addressed directly below.
                    if ((zipUrlList == null) || (zipUrlList.size() != 7)) {
                        sendInfoToMainActivity(0, "", "Ошибка при проверке обновлений!");
                        loadingServers = false;
                        return;
                    }

                    int installTypeDiff = getInstallType(preferences);

                    // With no saved install type (-1 by default) or type 0, the check stops and
                    // mode 0 carries the text GPU instead of a version list.
                    if (installTypeDiff <= 0) {
                        sendInfoToMainActivity(0, "", "GPU");
                    } else {
                        ZipUrl[] zipUrl = {null, null, null};

                        for (int i = 0; i < 3; i++) {
                            zipUrl[i] = getZipUrlFromPreferences(preferences, progressZurlKeys[i]);
                        }

                        // With no installed cache descriptor saved, slots 0 to 2 are first seeded
                        // from this list by install type, then compared like any saved slots.
                        if (zipUrl[0] == null) {
                            ZipUrl zipUrlBack;
                            ZipUrl zipUrlUpdates;
                            ZipUrl zipUrlSamp = zipUrlList.get(6);
                            // Same mapping as prepareUrls: types 1, 2 and 3 take entry 1, 2 or 0
                            // for the cache and entry 4 for the apk slot; any other type, 100
                            // included, takes entries 3 and 5; entry 6 is the samp archive for all
                            // types.
                            switch (installTypeDiff) {
                                case 1: {
                                    zipUrlBack = zipUrlList.get(1);
                                    zipUrlUpdates = zipUrlList.get(4);
                                    break;
                                }
                                case 2: {
                                    zipUrlBack = zipUrlList.get(2);
                                    zipUrlUpdates = zipUrlList.get(4);
                                    break;
                                }
                                case 3: {
                                    zipUrlBack = zipUrlList.get(0);
                                    zipUrlUpdates = zipUrlList.get(4);
                                    break;
                                }
                                default: {
                                    zipUrlBack = zipUrlList.get(3);
                                    zipUrlUpdates = zipUrlList.get(5);
                                    break;
                                }
                            }

                            saveZipUrlToPreferences(preferences, progressZurlKeys[0], zipUrlBack);
                            saveZipUrlToPreferences(preferences, progressZurlKeys[1], zipUrlSamp);
                            saveZipUrlToPreferences(preferences, progressZurlKeys[2], zipUrlUpdates);

                            zipUrl[0] = zipUrlBack;
                            zipUrl[1] = zipUrlSamp;
                            zipUrl[2] = zipUrlUpdates;
                        }

                        StringBuilder str = new StringBuilder();
                        boolean needUpdates = false;

                        // Each saved descriptor's id picks the list entry to compare against. A
                        // higher version there is saved under update_0, update_1 or update_2 and
                        // named in the message; for example, saved version 3 against listed
                        // version 4 adds a line with the new name and v4.
                        for (int i = 0; i < 3; i++) {
                            int oldId = zipUrl[i].getId();
                            int oldVersion = zipUrl[i].getVersion();

                            ZipUrl newZipUrl = zipUrlList.get(oldId);
                            int newVersion = newZipUrl.getVersion();

                            if (oldVersion < newVersion) {
                                str.append("\n").append(newZipUrl.getName() + "  v" + newZipUrl.getVersion());
                                saveZipUrlToPreferences(preferences, "update_" + i, newZipUrl);
                                needUpdates = true;
                            }
                        }

                        // param carries the newline-separated list of new versions, or is empty
                        // when every slot is current.
                        if (needUpdates) {
                            sendInfoToMainActivity(0, str.toString(), "");
                        } else {
                            sendInfoToMainActivity(0, "", "");
                        }

                    }
                } else {
                    sendInfoToMainActivity(0, "", "Сервер вернул " + answer.code());
                }
            }
            // end loading update info
        }
        loadingServers = false;
    }

    /**
     * Returns lastUpdateTime of the client package, or 0 when it is not installed. The wait loops
     * compare it with the value read before waiting, so both a first install and a reinstall
     * count.
     */
    public final long getClientUpdateTime() {
        String clientPackage = "com.torleren.client";
        PackageInfo clientInfo;
        try {
            clientInfo = getPackageManager().getPackageInfo(clientPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }

        if (clientInfo != null) {
            return clientInfo.lastUpdateTime;
        } else {
            return 0;
        }
    }

    /**
     * Parses the JSON written by saveZipUrlToPreferences; nothing is cached, so every call reads
     * the current stored value.
     */
    public static ZipUrl getZipUrlFromPreferences(SharedPreferences preferences, String name) {
        String s = preferences.getString(name, "");
        return new Gson().fromJson(s, ZipUrl.class);
    }

    public static void saveZipUrlToPreferences(SharedPreferences preferences, String key, ZipUrl zipUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(zipUrl, ZipUrl.class));
        editor.apply();
    }

    public static void saveDownloadId(SharedPreferences preferences, String key, long id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, id);
        editor.apply();
    }

    /**
     * -1 until an install has saved a type.
     */
    public static int getInstallType(SharedPreferences preferences) {
        return preferences.getInt("install_type", -1);
    }

    public static void saveInstallType(SharedPreferences preferences, int install_type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("install_type", install_type);
        editor.apply();
    }

    /**
     * Commits a finished update slot: the descriptor goes to the installed key at currIndex and
     * the pending key at nextIndex is blanked. For example, (0, 3) moves the new cache descriptor
     * from update_0 to zip_url_cache.
     */
    public final void saveZipUrlToPreferences(SharedPreferences prefs, int currIndex, int nextIndex, ZipUrl zipUrl) {
        saveZipUrlToPreferences(prefs,
                progressZurlKeys[currIndex], zipUrl);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(progressZurlKeys[nextIndex], "");
        editor.apply();
    }

    public static void saveInstallState(SharedPreferences prefs, int state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("state_installation", state);
        editor.apply();
    }

    /**
     * 0 by default, which both flows treat as a fresh start: the install begins at INST_STARTED,
     * and the update turns it into UPD_STARTED.
     */
    public static int getInstallState(SharedPreferences prefs) {
        return prefs.getInt("state_installation", 0);
    }

    public static void saveRestartsCount(SharedPreferences prefs, long count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("restart_count", count);
        editor.apply();
    }

    public final void saveServerList(SharedPreferences prefs, String data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("servers_list", data);
        editor.apply();
    }

    /**
     * Accepts null because sendPayError passes the service's field, which the pay handler does not
     * set.
     */
    public static void saveShop(SharedPreferences prefs, String data) {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shop", data);
        editor.apply();
    }

    public final void saveAnnounce(SharedPreferences prefs, String data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("announce", data);
        editor.apply();
    }

    /**
     * Fetches the zip list and stores the descriptors that the chosen install type needs in slots
     * 0 to 2. It throws on any network, HTTP or content problem, so the install start step fails
     * as a whole.
     */
    public final void prepareUrls(int install_type) throws Exception {
        sendInfoToActivity("Идет установка...", "Начало установки", 0, "", "");

        String urlJsonCache = "https://storage.cloud.google.com/example-bucket/json/js_cache.json";
        urlJsonCache = getDirectLinkFromGoogleApis(urlJsonCache);

        Retrofit retrofitC = new Retrofit.Builder()
                .baseUrl("https://host")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        LauncherApi cacheApi = retrofitC.create(LauncherApi.class);

        Call<List<ZipUrl>> call = cacheApi.getZipUrls(urlJsonCache);

        Response<List<ZipUrl>> answer = call.execute();

        if (!answer.isSuccessful()) {
            throw new Exception("Неудачный запрос к серверу");
        } else {
            if (answer.code() == 200) {
                List<ZipUrl> zipUrlList = answer.body();
                if ((zipUrlList != null) && (zipUrlList.size() > 0)) {
                    ZipUrl zipUrlSamp;
                    ZipUrl zipUrlBack;
                    ZipUrl zipUrlUpdates;
                    // Entry 6 is the samp archive for every type; the switch picks the cache entry
                    // and the entry for the apk slot.
                    zipUrlSamp = zipUrlList.get(6);

                    switch (install_type) {
                        case 1: {
                            zipUrlBack = zipUrlList.get(1);
                            zipUrlUpdates = zipUrlList.get(4);
                            break;
                        }
                        case 2: {
                            zipUrlBack = zipUrlList.get(2);
                            zipUrlUpdates = zipUrlList.get(4);
                            break;
                        }
                        case 3: {
                            zipUrlBack = zipUrlList.get(0);
                            zipUrlUpdates = zipUrlList.get(4);
                            break;
                        }
                        case 100: {
                            zipUrlBack = zipUrlList.get(3);
                            zipUrlUpdates = zipUrlList.get(5);
                            break;
                        }
                        default: {
                            throw new Exception("Unknown install type " + install_type);
                        }
                    }
                    saveZipUrlToPreferences(preferences, progressZurlKeys[0], zipUrlBack);
                    saveZipUrlToPreferences(preferences, progressZurlKeys[1], zipUrlSamp);
                    saveZipUrlToPreferences(preferences, progressZurlKeys[2], zipUrlUpdates);
                } else {
                    throw new Exception("Нет данных для загрузки c сервера");
                }

            } else {
                throw new Exception("Сервер вернул " + answer.code());
            }
        }
    }

    /**
     * Uses the connected state of the active network; a missing ConnectivityManager counts as
     * offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isConnected());
    }

    // Tools
    public static String getClientPath(Context context, String path) {
        // Builds the sibling of the launcher's obb folder,
        // <storage>/Android/obb/com.torleren.client, and appends path; it returns an empty string
        // when the obb folder or its parent is unavailable.
        File obbFile = context.getObbDir();
        if (obbFile == null) return "";

        File abovePath = obbFile.getParentFile();
        if (abovePath == null) return "";

        return abovePath.getPath() + File.separator + "com.torleren.client" + path;
    }

    /**
     * Goes two levels above the obb folder, to the Android folder, and appends
     * Chance/com.torleren.client plus path; it returns an empty string if any level is missing.
     */
    public static String getChancePath(Context context, String path) {
        File obbFile = context.getObbDir();
        if (obbFile == null) return "";

        File abovePath = obbFile.getParentFile();
        if (abovePath == null) return "";

        abovePath = abovePath.getParentFile();
        if (abovePath == null) return "";

        return abovePath.getPath() + File.separator
                + "Chance" + File.separator + "com.torleren.client" + path;
    }

    /**
     * Where startDownload saved the archives: the public Downloads subfolder when is_public_dir is
     * true, otherwise the DL folder from getStorage; null preferences mean the latter.
     */
    public static File getDownloadDir(SharedPreferences preferences, Context context) {
        boolean isPublicDir = false;
        if (preferences != null) {
            isPublicDir = preferences.getBoolean("is_public_dir", false);
        }

        if (isPublicDir) {
            return getDownloadDirectory();
        } else {
            return getStorage(context);
        }
    }

    /**
     * Created on demand; null when the folder neither exists nor can be created.
     */
    public static File getDownloadDirectory() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                PUBLIC_DL_DIR);
        if (directory.exists()) {
            return directory;
        }
        if (directory.mkdirs()) {
            return directory;
        }
        return null;
    }

    /**
     * First external files folder only; it can be null when that storage is unavailable, which is
     * why callers check for null.
     */
    public static File getPrivateDownloadDir(Context context) {
        return ContextCompat.getExternalFilesDirs(context, null)[0];
    }

    /**
     * Flattens a URL into a file name: the scheme is removed and dots and slashes become
     * underscores, so h.x/a/b.png becomes h_x_a_b_png.
     */
    public static String getFileNameFromUrl(String imgUrl) {
        return imgUrl.replace("http://", "").replace("https://", "").replace(".", "_").replace("/", "_");
    }

    /**
     * Removes the path itself, not just its contents, by running rm -r in a child process and
     * waiting for it to finish. Returns true when the path did not exist or rm exited with 0.
     */
    public boolean deleteFiles(String sPath) {
        File file = new File(sPath);
        if (file.exists()) {
            String[] command = {"rm", "-r", sPath};
            Runtime runtime = Runtime.getRuntime();
            try {
                Process process = runtime.exec(command);
                int exitCode = process.waitFor();
                process.destroy();
                if (exitCode != 0) return false;
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "deleteFiles: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * DL folder under the first external files folder, or under the second one when the first is
     * null; the folder is created if needed.
     */
    public static File getStorage(Context context) {
        File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null);
        File privateDownloadDir = storageDirs[0];

        // Fall back to the second storage when the first one is unavailable.
        if (privateDownloadDir == null && storageDirs.length > 1) {
            privateDownloadDir = storageDirs[1];
        }

        File directory = new File(privateDownloadDir, "DL");
        FileUtils.makeDirs(directory);

        return directory;
    }

    // Deletes the contents of a directory, keeping the directory itself.
    public static boolean deleteFiles(File directory) {
        // listFiles returns null when the path is not a directory or cannot be read, and the
        // method then returns false; failed deletes of single entries are not reported.
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }

        for (File file : files) {
            // Subfolders are emptied first because File.delete removes only empty folders; a
            // failure further down stops the loop and returns false at once.
            if (file.isDirectory() && !deleteFiles(file)) {
                return false;
            }
            file.delete();
        }

        return true;
    }

    /**
     * Removes a folder together with its contents; returns false if it is not a listable folder or
     * any part of it could not be emptied.
     */
    public static boolean deleteDir(File dir) {
        if (deleteFiles(dir)) {
            return dir.delete();
        }
        return false;
    }
}
