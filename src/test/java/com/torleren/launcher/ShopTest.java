/*
 * Tests the HELPS, SHOPS and PAY actions: help names come back in MAIN_INFO mode 2 with each
 * description written as a page in the cache, the shop arrives as several mode-3 broadcasts, and
 * PAY forwards the link the backend answers or an error.
 */
package com.torleren.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class ShopTest extends LauncherHost {

    @Test
    public void helpPagesAreWrittenAndTheirNamesSent() throws Exception {
        run(action("HELPS"));

        Intent info = main(2, "OK");
        // The second question's description is page 1.html, so page names follow list positions
        // counted from 0.
        assertEquals("[Как установить игру?, Как сменить ник?]", info.getStringArrayListExtra("list").toString());
        File help = new File(app.getCacheDir(), "help");
        assertEquals("<p>Ник меняется в настройках лаунчера.</p>", read(new File(help, "1.html")));

        run(action("HELPS").putExtra("isDark", true));

        // With isDark the page is wrapped in a body with a dark background style.
        assertTrue(read(new File(help, "1.html")).startsWith("<body style=\"background:#202020"));
    }

    @Test
    public void brokenHelpIsReported() throws Exception {
        write("example-bucket/json/js_help.json", "<html>not json</html>");

        run(action("HELPS"));

        assertEquals("Ошибка при получении подсказок!", main(2, null).getStringExtra("error"));
    }

    @Test
    public void theShopIsSavedWithItsCounterAndImages() throws Exception {
        run(action("SHOPS"));

        // Mode-3 broadcasts are told apart by param: X carries the counter x, OK the list, IMG an
        // image address.
        assertEquals(2, main(3, "X").getIntExtra("x", 0));
        String list = main(3, "OK").getStringExtra("list");
        assertEquals(list, prefs.getString("shop", ""));
        assertEquals("VIP на 30 дней", new JSONObject(list).getJSONArray("buy").getJSONObject(0).getString("name"));
        String img = main(3, "IMG").getStringExtra("url");
        assertEquals("http://127.0.0.1:8093/img/vip.png", img);
        // The image lands in cache/shop under the name getFileNameFromUrl gives and must match the
        // backend's bytes exactly.
        File saved = new File(new File(app.getCacheDir(), "shop"), SampService.getFileNameFromUrl(img));
        assertArrayEquals(Files.readAllBytes(data.resolve("img/vip.png")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aMissingShopEmptiesTheSavedOne() throws Exception {
        prefs.edit().putString("shop", "old").commit();
        Files.delete(data.resolve("donate/donate.php"));

        run(action("SHOPS"));

        assertEquals("Неудачный запрос к серверу - 404", main(3, "").getStringExtra("error"));
        assertEquals("", prefs.getString("shop", null));
    }

    @Test
    public void payHandsOnTheLinkTheServerGave() throws Exception {
        run(action("PAY").putExtra("url", backend.url() + "/donate/pay.php?item=1&nick=Player_Name"));

        assertEquals(backend.url() + "/pay/checkout?item=1&nick=Player_Name", main(3, "PAY").getStringExtra("url"));

        run(action("PAY").putExtra("url", backend.url() + "/donate/unknown.php"));

        // Pay errors carry a #PAY# prefix, unlike the shop error above.
        assertEquals("#PAY#Неудачный запрос к серверу - 404", main(3, "").getStringExtra("error"));
    }
}
