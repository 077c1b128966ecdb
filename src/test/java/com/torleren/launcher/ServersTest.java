/*
 * Tests loadServers: a plain load saves the announce and the server list, with player counts
 * merged in, and waits for MAIN_INFO mode 1; a load with cacheUrls true checks the zips of the
 * stored install type for newer versions and answers in mode 0.
 */
package com.torleren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServersTest extends LauncherHost {

    /**
     * main returns null when no broadcast of the mode arrives, and the callers' getStringExtra
     * then throws.
     */
    private Intent load(boolean cacheUrls, int mode) throws Exception {
        SampService.loadServers(app, cacheUrls);
        runStarted();
        return main(mode, null);
    }

    private JSONArray servers() throws Exception {
        return new JSONObject(prefs.getString("servers_list", "")).getJSONArray("servers");
    }

    @Test
    public void serversTakePlayersByIndexAndAnnounceLosesItsBackground() throws Exception {
        assertEquals("OK", load(false, 1).getStringExtra("param"));

        JSONObject announce = new JSONObject(prefs.getString("announce", ""));
        assertEquals("Добро пожаловать! Открыт новый сервер.", announce.getString("text"));
        assertEquals("", announce.getString("background"));
        assertEquals(3, servers().length());
        assertEquals("Сервер 2", servers().getJSONObject(1).getString("name"));
        // Server 2 at index 1 takes online 7 and ping 80 from the second player entry, matched by
        // position.
        assertEquals(7, servers().getJSONObject(1).getInt("online"));
        assertEquals(80, servers().getJSONObject(1).getInt("ping"));
    }

    @Test
    public void withoutPlayerCountsServersGetDefaults() throws Exception {
        Files.delete(data.resolve("samp-api/index.php"));

        assertEquals("OK", load(false, 1).getStringExtra("param"));

        // With the player endpoint gone, the third server keeps the counts the service falls back
        // to.
        assertEquals(400, servers().getJSONObject(2).getInt("online"));
        assertEquals(30, servers().getJSONObject(2).getInt("ping"));
    }

    @Test
    public void aBrokenServersFileEmptiesBothLists() throws Exception {
        // Old saved values show that a failed parse overwrites both with empty strings instead of
        // keeping them.
        prefs.edit().putString("servers_list", "old").putString("announce", "old").commit();
        write("example-bucket/json/js_servers.json", "<html>not json</html>");

        Intent info = load(false, 1);

        assertEquals("", info.getStringExtra("param"));
        assertTrue(info.getStringExtra("error").contains("списка серверов"));
        assertEquals("", prefs.getString("servers_list", null));
        assertEquals("", prefs.getString("announce", null));
    }

    @Test
    public void updateCheckSavesEachNewerZip() throws Exception {
        prefs.edit().putInt("install_type", 1).commit();
        Intent info = load(true, 0);
        // Both extras must be empty strings, as a null would show as "null" in the concatenation.
        assertEquals("", info.getStringExtra("param") + info.getStringExtra("error"));
        assertEquals(1, SampService.getZipUrlFromPreferences(prefs, "zip_url_cache").getId());

        publish();
        info = load(true, 0);

        // Each newer zip adds a line of name, two spaces and v with the version; update_1 stays
        // unset, so the update keys are not numbered one after another.
        assertEquals("\ncache_type1  v2\napk  v2", info.getStringExtra("param"));
        assertEquals(2, SampService.getZipUrlFromPreferences(prefs, "update_0").getVersion());
        assertEquals(null, SampService.getZipUrlFromPreferences(prefs, "update_1"));
        assertEquals(2, SampService.getZipUrlFromPreferences(prefs, "update_2").getVersion());
    }

    @Test
    public void updateCheckErrors() throws Exception {
        assertEquals("GPU", load(true, 0).getStringExtra("error"));

        prefs.edit().putInt("install_type", 1).commit();
        write("example-bucket/json/js_cache.json", "[{\"id\": 0, \"name\": \"cache\", \"version\": 1}]");
        assertEquals("Ошибка при проверке обновлений!", load(true, 0).getStringExtra("error"));
    }
}
