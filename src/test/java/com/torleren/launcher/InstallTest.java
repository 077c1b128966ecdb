/*
 * Runs installIt, updateIt and the CLEAR action of SampService on the Robolectric host and checks
 * what they leave: INSTALL broadcasts, preferences, files in the game and download folders, and
 * DownloadManager requests. The host's Device thread fetches each enqueued download and answers
 * the apk prompt, so a whole install is over when runStarted returns.
 */
package com.torleren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class InstallTest extends LauncherHost {

    /**
     * Starts an install of the given type, runs the Intent installIt started, and returns the last
     * INSTALL broadcast, which the tests read as the outcome; get throws when none was sent.
     */
    private Intent install(int type) {
        SampService.installIt(app, type);
        runStarted();
        List<Intent> install = sent("INSTALL");
        return install.get(install.size() - 1);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // A file of the user's own in the shared Downloads folder.
    private File userDownload() throws Exception {
        // The content does not matter; the tests only check that the file survives the install or
        // update.
        return put(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo.jpg"), "1");
    }

    @Test
    public void installUnpacksTheZipsOfItsTypeAndWaitsForTheClient() throws Exception {
        // A [client] name of Old_Nick lets the test see the login taken from the old settings
        // before the install writes Player_Name into them.
        put(chance("/SAMP/settings.ini"), "[client]\nname = Old_Nick\n\n[gui]\n");
        File userFile = userDownload();

        assertEquals("#_APK_INSTALLED_#", install(1).getStringExtra("info1"));

        assertEquals(8, SampService.getInstallState(prefs));
        assertEquals("Old_Nick", SampService.getUserLogin(prefs));
        assertEquals("cache_type1 v1", read(chance("/files/data/cache.txt")));
        assertTrue(read(chance("/SAMP/settings.ini")).contains("Player_Name"));
        // The apk is saved in the private download folder and requested with a file: destination,
        // while the user's own Download file is left alone.
        assertTrue(new File(SampService.getPrivateDownloadDir(app), "client.apk").exists());
        assertTrue(userFile.exists());
        assertEquals("file", shadowOf(downloads().getRequest(0)).getDestination().getScheme());
    }

    @Test
    public void aZipThatTheStorageLacksEndsTheInstallWithAnError() throws Exception {
        Files.delete(data.resolve("example-bucket/zip/cache_type1.zip"));

        assertTrue(install(1).getStringExtra("error").startsWith("Download cache:\n"));
        assertFalse(SampService.installing);
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        // No active network makes the service stop at its Start step, before any request is
        // enqueued or the install state moves from 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals("Start:\nНет сетевого соединения! Включите WiFi или 3G/4G", install(1).getStringExtra("error"));
        assertEquals(0, downloads().getRequestCount());
        assertEquals(0, SampService.getInstallState(prefs));
    }

    @Test
    public void anUnknownTypeIsRefused() {
        assertEquals("Start:\nUnknown install type 7", install(7).getStringExtra("error"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void tooLittleSpaceStopsTheUnzip() {
        // Zero free blocks (see LauncherHost.freeSpace) make the space check before unpacking
        // fail, so no /files folder is made.
        freeSpace(0);

        assertTrue(install(1).getStringExtra("error").startsWith("Unzip cache:\nМало памяти для распаковки cache_type1.zip"));
        assertFalse(chance("/files").exists());
    }

    @Test
    public void aStopByTheUserCleansUp() {
        SampService.stopRequested = true;

        assertEquals("#_STOP_BY_USER_#", install(1).getStringExtra("error"));
        assertEquals(0, SampService.getInstallState(prefs));
        assertFalse(chance("").exists());
        assertEquals(0, SampService.getDownloadDir(prefs, app).list().length);
    }

    @Test
    public void updateCleansTheCacheKeepingTexdbAndUnpacksTheNewZips() throws Exception {
        // After a type-1 install the backend publishes newer zips, and loadServers with true runs
        // the update check that stores the update_N entries updateIt then works from.
        install(1);
        File userFile = userDownload();
        publish();
        SampService.loadServers(app, true);
        runStarted();

        SampService.updateIt(app);
        runStarted();

        List<Intent> install = sent("INSTALL");
        assertEquals("#_UPDATE_FINISH_#", install.get(install.size() - 1).getStringExtra("info1"));
        assertEquals("#_APK_INSTALLED_#", install.get(install.size() - 2).getStringExtra("info1"));
        assertEquals(0, SampService.getInstallState(prefs));
        // The old cache and gta3 files go and their v2 files come in, while gta_sa.set and the
        // menu and samp texdb folders survive the cleanup.
        assertFalse(chance("/files/data/cache.txt").exists());
        assertFalse(chance("/files/texdb/gta3/gta3.txt").exists());
        assertTrue(chance("/files/data/cache2.txt").exists());
        assertTrue(chance("/files/texdb/gta3/gta3_v2.txt").exists());
        assertTrue(chance("/files/gta_sa.set").exists());
        assertTrue(chance("/files/texdb/menu/menu.txt").exists());
        assertTrue(chance("/files/texdb/samp/samp.txt").exists());
        assertEquals(2, SampService.getZipUrlFromPreferences(prefs, "zip_url_cache").getVersion());
        assertEquals(2, SampService.getZipUrlFromPreferences(prefs, "zip_url_apk").getVersion());
        // Both entries must be empty strings: a null would appear as "null" in the concatenation.
        assertEquals("", prefs.getString("update_0", null) + prefs.getString("update_2", null));
        assertTrue(userFile.exists());
    }

    @Test
    public void clearEmptiesTheDownloadAndGameFolders() throws Exception {
        // One file in each place CLEAR is expected to empty: storage, private download folder,
        // client files and the game folder.
        File[] files = {new File(SampService.getStorage(app), "a.zip"),
                new File(SampService.getPrivateDownloadDir(app), "client.apk"),
                new File(SampService.getClientPath(app, "/files/a.txt")), chance("/SAMP/settings.ini")};
        for (File file : files) put(file, "1");

        run(action("CLEAR"));

        for (File file : files) assertFalse(file.getPath(), file.exists());
        assertTrue(SampService.getPrivateDownloadDir(app).exists());
    }
}
