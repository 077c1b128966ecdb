package com.torleren.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

// The start: runs the actions of -Daction (comma-separated, in order) through the real service on
// the stand-in backend, with the device played beside it, and prints what each one sent and saved.
// servers, check, install[:type], update, publish (the backend's newer zips), clear, helps[:dark],
// shops, pay[:query].
public class LauncherRun extends LauncherHost {

    @Test
    public void start() throws Exception {
        for (String step : System.getProperty("action", "servers").split(",")) {
            String[] words = step.split(":", 2);
            String arg = words.length > 1 ? words[1] : "";
            int before = shadowOf(app).getBroadcastIntents().size();
            Map<String, ?> saved = new TreeMap<>(prefs.getAll());
            System.out.println("== " + step);
            switch (words[0]) {
                case "servers":
                case "check":
                    SampService.loadServers(app, words[0].equals("check"));
                    runStarted();
                    break;
                case "install":
                    SampService.installIt(app, arg.isEmpty() ? 1 : Integer.parseInt(arg));
                    runStarted();
                    break;
                case "update":
                    SampService.updateIt(app);
                    runStarted();
                    break;
                case "publish":
                    publish();
                    continue;
                case "helps":
                    run(action("HELPS").putExtra("isDark", arg.equals("dark")));
                    break;
                case "pay":
                    String query = arg.isEmpty() ? "item=1&nick=Player_Name" : arg;
                    run(action("PAY").putExtra("url", backend.url() + "/donate/pay.php?" + query));
                    break;
                default:
                    run(action(words[0].toUpperCase()));
            }
            Thread.sleep(1000); // answers that come back later (shop, pay)
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent.subList(before, sent.size())) {
                Map<String, Object> extras = new TreeMap<>();
                for (String key : intent.getExtras().keySet()) extras.put(key, intent.getExtras().get(key));
                System.out.println(intent.getAction() + " " + extras);
            }
            for (Map.Entry<String, ?> pref : new TreeMap<>(prefs.getAll()).entrySet()) {
                if (!pref.getValue().equals(saved.get(pref.getKey()))) System.out.println("pref " + pref);
            }
        }
    }
}
