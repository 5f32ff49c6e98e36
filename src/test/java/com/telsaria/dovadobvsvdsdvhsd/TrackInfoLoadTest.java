/*
 * Drives the status, tag and asset-tag load tasks against local HTTP servers and Robolectric's
 * metadata shadow, and checks what they hand back. Every task reports into the same Recorder,
 * which appends each report to the shared reports list. Each test waits with Host.await until that
 * list reaches an expected size, so the list's size is the only sign that a task has finished.
 * Assertions then compare the list's entries by position.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadTest {
    /**
     * Holds TrackInfo, TrackMetadata (or null), "status:html" strings and "failed" in the order
     * they arrive. It is never cleared, so counts inside one test are cumulative.
     */
    private final List<Object> reports = new ArrayList<>();

    /** Records what the tasks report, in order. */
    private final class Recorder implements ShoutcastLoadTask.LoadListener, MetadataCallback {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            reports.add(trackInfo);
        }

        @Override
        public void onLoadError(String html, int status) {
            reports.add(status + ":" + html);
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            reports.add(metadata);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void streamStatusIsTheServersStatusPage() throws Exception {
        // The two connections are opened and read before the status load, so the server on port
        // 8765 counts them. In StandInServer's terms that gives current 2 and peak 2, but unique
        // 1, because both come from the same local address.
        List<HttpURLConnection> listeners = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            listeners.add((HttpURLConnection) new URL("http://localhost:8765/live").openConnection());
            listeners.get(i).getInputStream();
        }
        loadStatus("http://localhost:8765/live", 1);
        for (HttpURLConnection listener : listeners) listener.disconnect();

        TrackInfo info = (TrackInfo) reports.get(0);
        // The expected values follow the status page's field order: status 1, current 2, peak 2,
        // unique 1, max 32, bitrate 32, and title "live", from live.mp3.
        assertEquals(Arrays.asList(1, 2, 2, 1, 32, 32, "live"), Arrays.asList(info.online, info.currentListeners,
                info.peakListeners, info.uniqueListeners, info.maxListeners, info.bitrate, info.getSongTitle()));
    }

    @Test
    public void pagesThatAreNotStatusPagesEndInEmptyInfoAndFailedConnectionsInTheFailure() throws Exception {
        // A one-element array lets the handler lambda read a page that the test swaps between
        // loads.
        String[] page = new String[1];
        // Port 0 has the system pick a free port, which is read back for the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server answers only /7.html, yet the reports carry its page, so the task asks the
        // stream's host for /7.html rather than the stream path.
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
        page[0] = "<html><body>It works!</body></html>";
        // The first page has no comma-separated fields. It is expected to give an error report
        // with -1, then an empty TrackInfo, which makes 2 reports.
        loadStatus(stream, 2);
        // This page has seven fields, but "high" stands where the bitrate number goes. It is
        // expected to give -3 and an empty TrackInfo, which brings the total to 4.
        page[0] = "<html><body>3,1,5,32,2,high,Song</body></html>";
        loadStatus(stream, 4);
        server.stop(0);
        // With the server stopped, the connection fails. The expected reports are "-2:null" from
        // the listener and then "failed" from the task's second callback, for a total of 6.
        loadStatus(stream, 6);

        assertEquals(Arrays.asList("-1:<html><body>It works!</body></html>", TrackInfo.empty(),
                "-3:<html><body>3,1,5,32,2,high,Song</body></html>", TrackInfo.empty(),
                "-2:null", "failed"), reports);
    }

    @Test
    public void tagsAreWhatTheMetadataRetrieverReads() throws Exception {
        String url = "http://localhost:8765/episode1.mp3", unreadable = "http://localhost:8765/none.mp3";
        // The shadow returns metadata keyed by data source, so the URL passed to the task must be
        // the same string that is registered here.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try (AssetFileDescriptor file = assets.openFd("Audio456265/bells.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()), METADATA_KEY_ALBUM, "Bells");
        }

        new MetadataLoadTask(recorder).execute(url);
        new AssetMetadataLoadTask(recorder).execute(assets.openFd("Audio456265/bells.mp3"));
        new MetadataLoadTask(recorder).execute(unreadable);
        // The three tasks report into one list, and the assertions read it by position. The checks
        // therefore rely on the tasks reporting in the order they were started.
        Host.await(() -> reports.size() == 3);

        TrackMetadata tags = (TrackMetadata) reports.get(0), assetTags = (TrackMetadata) reports.get(1);
        assertEquals(Arrays.asList("Artist", "Album", "2001"), Arrays.asList(tags.artist, tags.album, tags.year));
        assertEquals(Arrays.asList(null, "Bells", null), Arrays.asList(assetTags.artist, assetTags.album, assetTags.year));
        // The exception registered for the unreadable URL is expected to end in a null report
        // rather than a failure.
        assertNull(reports.get(2));
    }

    /**
     * reportCount is the total size of reports after this load, not the number of reports this
     * load adds.
     */
    private void loadStatus(String stream, int reportCount) {
        new ShoutcastLoadTask(recorder, () -> reports.add("failed")).execute(stream);
        Host.await(() -> reports.size() == reportCount);
    }
}
