/*
 * Runs one of two jobs chosen by kind: kinds 0 and 1 pass a key code, a time and a KeyEvent's
 * event time to a KeyEventDispatcher, and any other kind downloads an update package. The download
 * writes to update.part in the trigger's cache directory, copies it through a size and hash check,
 * then moves it onto the trigger's target file. Progress and outcome are reported through the
 * trigger's status map, and its connection and downloading fields are reset in every outcome.
 */
package unnamed;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class UpdateDownloader implements Runnable {
    /**
     * Selects the branch in run; the remaining fields are read back with casts that depend on it.
     */
    public final int kind;
    public final Object target;
    public final long longArg;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Always sets kind 2, the download job. size is the expected package size in bytes, url the
     * URL, and sha256 the hash given to the verified copy.
     */
    public UpdateDownloader(ActivityTrigger activityTrigger, long size, String url, String sha256) {
        this.kind = 2;
        this.target = activityTrigger;
        this.longArg = size;
        this.firstArg = url;
        this.secondArg = sha256;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                KeyEventDispatcher dispatcher = (KeyEventDispatcher) this.target;
                KeyInfo keyInfo = (KeyInfo) this.firstArg;
                long time = this.longArg;
                KeyEvent keyEvent = (KeyEvent) this.secondArg;
                dispatcher.dispatch(false, keyInfo.keyCode, time, keyEvent.getEventTime());
                return;
            }
            case 1: {
                KeyEventDispatcher dispatcher = (KeyEventDispatcher) this.target;
                KeyInfo keyInfo = (KeyInfo) this.firstArg;
                long time = this.longArg;
                KeyEvent keyEvent = (KeyEvent) this.secondArg;
                dispatcher.dispatch(false, keyInfo.keyCode, time, keyEvent.getEventTime());
                return;
            }
            default: {
                ActivityTrigger trigger = (ActivityTrigger) this.target;
                long length = this.longArg;
                String url = (String) this.firstArg;
                String hash = (String) this.secondArg;
                // The partial file is deleted on any failure, so a half-written package does not
                // stay in the cache.
                File file = new File(trigger.cacheDir, "update.part");
                try {
                    // Require 32 MiB of free space beyond the package size
                    if (trigger.cacheDir.getUsableSpace() <= 33554432L + length) {
                        throw new IllegalStateException("\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u540e\u91cd\u8bd5");
                    }
                    // The cast requires an https URL; any other scheme raises ClassCastException,
                    // which is reported below with the generic network message.
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    trigger.connection = connection;
                    // Redirects are not followed, so a 3xx reply fails the 200 check.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    // Identity encoding keeps the body and Content-Length equal to the raw package
                    // bytes the size check compares.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    }
                    // An unknown length (-1) is accepted here; the expected length is also passed
                    // to copyVerifiedDownload.
                    if (connection.getContentLengthLong() != -1L && connection.getContentLengthLong() != length) {
                        throw new IllegalStateException("\u5b89\u88c5\u5305\u5927\u5c0f\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u66f4\u65b0");
                    }
                    try (InputStream inputStream = connection.getInputStream()) {
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            VpnUtils.copyVerifiedDownload(inputStream, stream, length, hash, new ProgressCallback(trigger, length));
                        }
                    }
                    // Status moves to verifying only after the copy has finished, and onDownloaded
                    // runs while it is set.
                    trigger.status = MapsKt.mapOf(TuplesKt.to("state", "verifying"));
                    trigger.onDownloaded(file);
                    // File.renameTo may not replace an existing file, so the old target is deleted
                    // first; either failure aborts with the same message.
                    if (trigger.targetFile.exists() && !trigger.targetFile.delete()) {
                        throw new IllegalStateException("\u65e0\u6cd5\u4fdd\u5b58\u5b89\u88c5\u5305");
                    }
                    if (!file.renameTo(trigger.targetFile)) {
                        throw new IllegalStateException("\u65e0\u6cd5\u4fdd\u5b58\u5b89\u88c5\u5305");
                    }
                    trigger.status = MapsKt.mapOf(TuplesKt.to("state", "ready"));
                } catch (Exception e) {
                    file.delete();
                    String message;
                    // Only IllegalStateException and IllegalArgumentException carry their own
                    // message into the status; I/O and other errors get a fixed message, and a
                    // null message gets a short fallback.
                    if (!(e instanceof IllegalStateException) && !(e instanceof IllegalArgumentException)) {
                        message = "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                    } else {
                        message = e.getMessage();
                        if (message == null) {
                            message = "\u4e0b\u8f7d\u5931\u8d25";
                        }
                    }
                    trigger.status = MapsKt.mapOf(TuplesKt.to("state", "error"), TuplesKt.to("message", message));
                } finally {
                    // Runs after success and failure alike, so downloading is cleared and the
                    // connection disconnected even when an exception escapes the catch.
                    HttpURLConnection connection = trigger.connection;
                    if (connection != null) {
                        connection.disconnect();
                    }
                    trigger.connection = null;
                    trigger.downloading = false;
                }
                return;
            }
        }
    }

    /**
     * kind should be 0 or 1 here; any other value sends run into the download branch, whose casts
     * expect an ActivityTrigger.
     */
    public UpdateDownloader(KeyEventDispatcher keyEventDispatcher, KeyInfo keyInfo, long time, KeyEvent keyEvent, int kind) {
        this.kind = kind;
        this.target = keyEventDispatcher;
        this.firstArg = keyInfo;
        this.longArg = time;
        this.secondArg = keyEvent;
    }
}
