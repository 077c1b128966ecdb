/*
 * Shared setup for the Robolectric tests of SampService. Before each test it registers a temporary
 * external folder with a fixed free-space figure, copies stubs/data into it, starts
 * LauncherBackend on the copy with SampService.serverUrl pointing there, and starts the Device
 * thread; after each test it stops both. The helpers start the service, read its broadcasts and
 * files, and change the backend's data.
 */
package com.torleren.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.Device;
import stubs.LauncherBackend;

// Android as the service's host: the stand-in backend on a copy of stubs/data, the device beside it.
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherHost {

    /**
     * A fresh folder per test, deleted afterwards, holding both the external storage and the
     * backend's data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected SharedPreferences prefs;
    protected Path data;
    protected LauncherBackend backend;
    protected Device device;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowEnvironment.addExternalDir(tmp.getRoot().getName());
        // 1 << 18 is 262144 blocks, enough for the unzip space check; a test can lower it with
        // freeSpace(0).
        freeSpace(1 << 18);
        data = tmp.getRoot().toPath().resolve("data");
        // Resolved against the working directory, so the tests need to run from the folder that
        // holds stubs/data.
        Path example = Path.of("stubs/data");
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk yields each folder before its contents and Files.copy makes a folder as
            // an empty one, so every parent exists before its files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(example.relativize(file).toString()));
            }
        }
        backend = new LauncherBackend(data.toFile(), LauncherBackend.DEFAULT_PORT);
        SampService.serverUrl = backend.url();
        device = new Device(app);
    }

    @After
    public void stopHost() throws Exception {
        device.stopDevice();
        backend.stop();
    }

    protected static void freeSpace(int blocks) {
        // Total, free and available counts are all set to blocks, so whichever figure the service
        // reads from StatFs it gets the same number.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    // Runs the real service on the Intent that a starter handed to startService, as Android does.
    protected void runStarted() {
        run(shadowOf(app).getNextStartedService());
    }

    protected void run(Intent intent) {
        // Creates a new service, runs its handling of this Intent on the test thread, then
        // destroys it; answers that arrive later on other threads are what main waits for.
        Robolectric.buildIntentService(SampService.class, intent).create().handleIntent().destroy();
    }

    protected Intent action(String name) {
        return new Intent(app, SampService.class).setAction("com.torleren.launcher.action." + name);
    }

    protected void write(String path, String text) throws Exception {
        put(data.resolve(path).toFile(), text);
    }

    // The backend publishes the newer zips that js_cache_v2.json lists.
    protected void publish() throws Exception {
        Files.copy(data.resolve("example-bucket/json/js_cache_v2.json"),
                data.resolve("example-bucket/json/js_cache.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    // Writes the file, making its folder first.
    protected static File put(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected File chance(String path) {
        // Maps a path inside the game folder, e.g. /SAMP/settings.ini, to its file through
        // SampService.getChancePath.
        return new File(SampService.getChancePath(app, path));
    }

    // The broadcasts sent so far with this action ("INSTALL", "MAIN_INFO").
    protected List<Intent> sent(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (intent.getAction().equals("com.torleren.launcher." + action)) result.add(intent);
        }
        return result;
    }

    // The last MAIN_INFO broadcast of that mode and param (null: any), waiting up to 10 s for one.
    protected Intent main(int mode, String param) throws InterruptedException {
        Intent found = null;
        // Up to 100 passes with 100 ms sleeps between them; within a pass later matches overwrite
        // earlier ones, and the loop ends after the first pass that finds any.
        for (int i = 0; i < 100 && found == null; i++) {
            if (i > 0) Thread.sleep(100);
            for (Intent intent : sent("MAIN_INFO")) {
                if (intent.getIntExtra("mode", -1) == mode
                        && (param == null || param.equals(intent.getStringExtra("param")))) found = intent;
            }
        }
        return found;
    }
}
