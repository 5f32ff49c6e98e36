/*
 * A started service that queues each download request on a single worker thread, so files are
 * fetched one at a time in arrival order. The downloads map ties each URL to its newest request; a
 * cancel only sets that Download's volatile flag, which the worker checks before starting and
 * between blocks. Every outcome is broadcast locally with the request's extras copied in, so
 * receivers can match replies by FROM_URI.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads FROM_URI to TO_PATH, one request after another on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast; each reply carries
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). The
 * CANCEL action stops the queued or running download of FROM_URI; an unfinished file is deleted.
 */
public class FileDownloader extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because onStartCommand writes it on the main thread while finished downloads
     * remove themselves on the worker. A second request for the same URL replaces the first here,
     * so a cancel reaches only the newer one.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
        // A cancel for a URL with no queued or running entry does nothing and sends no reply.
        if ("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(url);
            if (download != null) {
                download.cancelled = true;
            }
        }
        else {
            Download download = new Download(intent);
            downloads.put(url, download);
            worker.execute(download);
        }
        return START_NOT_STICKY;
    }

    private class Download implements Runnable {
        final Intent request;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            String url = request.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
            File file = new File(request.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH"));
            String error = null;
            // A request cancelled while still queued skips the network and goes straight to
            // CANCELLED.
            if (!cancelled) {
                send(reply("DOWNLOADING"));
                try {
                    error = download(url, file);
                }
                catch (IOException e) {
                    error = e.toString();
                }
            }
            // The two-argument remove drops the entry only if it still maps to this Download,
            // leaving a newer request for the same URL in place.
            downloads.remove(url, this);

            if (cancelled || error != null) {
                // A cancelled read loop returns null, so this check on cancelled is what removes
                // the partial file.
                file.delete();
            }
            if (cancelled) {
                send(reply("CANCELLED"));
            }
            else if (error != null) {
                send(reply("ERROR").putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE", error));
            }
            else {
                send(reply("DOWNLOADED"));
            }
        }

        /** Returns why the server's answer was refused, or null. */
        private String download(String url, File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                String accept = request.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status but 200 is refused, e.g. a 404 gives an ERROR whose message is the
                // code and reason phrase, such as "404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.telsaria.dovadobvsvdsdvhsd.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared: "audio/mpeg; charset=x"
                // is checked as "audio/mpeg".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    return "Unacceptable content type " + type;
                }

                // getContentLength is -1 when the server sends no length, so step falls back to
                // 65536 and TOTAL_BYTES is sent as -1; a 10,000,000-byte file gives a step of
                // 100,000.
                long total = connection.getContentLength();
                // At most about a hundred PROGRESS replies, the first after the first block.
                long step = Math.max(total / 100, 65536);
                long done = 0;
                long next = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    // cancelled is checked before each read, so a cancel takes effect within one
                    // 8192-byte block; the loop then ends normally and download returns null.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (done >= next) {
                            send(reply("PROGRESS")
                                    .putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TOTAL_BYTES", total));
                            next = done + step;
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                return null;
            }
            finally {
                connection.disconnect();
            }
        }

        private Intent reply(String action) {
            Intent i = new Intent("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast." + action);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtras(request);
            return i;
        }

        private void send(Intent i) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(i);
        }
    }
}
