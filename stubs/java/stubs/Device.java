/*
 * Stand-in for the part of the device that Robolectric does not play: DownloadManager finishing
 * each download (the request's address fetched into its destination) and the user installing the
 * client apk when the service asks for it. A thread beside the service, until stopDevice().
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDownloadManager;

public class Device extends Thread {

    private final Application app;
    private volatile boolean running = true;
    private int downloads = 0;
    private int broadcasts = 0;

    public Device(Application app) {
        this.app = app;
        setDaemon(true);
        start();
    }

    public void stopDevice() throws InterruptedException {
        running = false;
        join();
    }

    @Override
    public void run() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        while (running) {
            try {
                DownloadManager.Request next;
                while ((next = dm.getRequest(downloads)) != null) {
                    downloads++;
                    ShadowDownloadManager.ShadowRequest request = shadowOf(next);
                    long size = 0;
                    // A failed fetch throws and ends this thread, where DownloadManager would mark
                    // the request failed; success only sets the status, with no
                    // ACTION_DOWNLOAD_COMPLETE broadcast as DownloadManager sends.
                    try (InputStream in = new URL(request.getUri().toString()).openStream();
                         OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                        size = in.transferTo(out);
                    }
                    synchronized (ShadowDownloadManager.class) {
                        request.setTotalSize(size);
                        request.setBytesSoFar(size);
                        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    }
                }
                List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
                for (; broadcasts < sent.size(); broadcasts++) {
                    if ("Установите apk...".equals(sent.get(broadcasts).getStringExtra("info1"))) {
                        // A real install reads the package from the apk; here a fixed package is
                        // registered instead.
                        PackageInfo client = new PackageInfo();
                        client.packageName = "com.torleren.client";
                        client.lastUpdateTime = System.currentTimeMillis();
                        shadowOf(app.getPackageManager()).installPackage(client);
                    }
                }
                Thread.sleep(100);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
