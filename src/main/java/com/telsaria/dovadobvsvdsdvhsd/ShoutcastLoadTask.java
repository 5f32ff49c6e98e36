package com.telsaria.dovadobvsvdsdvhsd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads a live stream's status from the Shoutcast-style status page on the stream's host, /7.html:
 * "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" in the page's body. A page that isn't
 * one is reported to onLoadError and then ends in onTrackInfoLoaded with TrackInfo.empty(); a page that
 * can't be read is reported to onLoadError and then runs onFailure.
 */
public class ShoutcastLoadTask extends LoadTask<String, TrackInfo> {

    public interface LoadListener {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        /** status -1: the page has no seven fields in its body; -3: a count in it is not a number;
         * both give the page. -2: the page could not be read; html is null.
         */
        void onLoadError(String html, int status);
    }

    private final LoadListener listener;
    private final Runnable onFailure;
    private String html;
    private int status;

    public ShoutcastLoadTask(LoadListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // A Shoutcast server sends the page, rather than the stream, to a browser only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                html = page.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = -2;
            return null;
        }
        int start = html.indexOf("<body>"), end = html.indexOf("</body>");
        // The title may hold commas: it is the rest of the body after the sixth.
        String[] fields = start >= 0 && end > start ? html.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            status = -1;
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            status = -3;
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onLoadError(html, status);
            if (status == -2) {
                onFailure.run();
                return;
            }
            info = TrackInfo.empty();
        }
        listener.onTrackInfoLoaded(info);
    }
}
