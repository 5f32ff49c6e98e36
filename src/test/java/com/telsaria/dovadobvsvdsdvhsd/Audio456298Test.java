/*
 * Drives the Audio456298 screen under Robolectric and checks what its list, player bar and
 * track-info dialog show. setUp starts a fresh screen through Host and keeps its RecyclerView, so
 * a test can change an item's uri through the adapter before it acts. The texts helper turns view
 * ids into strings, with a hidden view as "". That lets a whole dialog be compared as one list in
 * SECTIONS order. Anything trackInfo depends on, such as a local HTTP server, an item uri or
 * registered metadata, has to be in place before it is called, because it opens the dialog at
 * once.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio456298 from its start: its list, and the track-info dialog, which this screen joins through
 * its own helper files. Its other jobs take Audio456265's paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class Audio456298Test {
    private Audio456298 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.setUp();
        screen = Host.start(Audio456298.class);
        // The adapter is reached through this list, both to count rows and to change an item's uri
        // before its track info is asked for.
        list = screen.findViewById(R.id.recycler);
    }

    /** The texts of the given views, "" for a view that is gone. */
    private static List<String> texts(View parent, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            TextView view = parent.findViewById(id);
            // Only VISIBLE counts as shown, so INVISIBLE and GONE views both give "", which lets
            // the expected lists mark hidden sections as empty strings.
            texts.add(view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "");
        }
        return texts;
    }

    /** Chooses "track info" on a row and waits for its dialog. */
    private AlertDialog trackInfo(int row) {
        // The dialog is read only after showingTrackInfo turns true, so getLatestDialog returns
        // this request's dialog rather than one an earlier step left behind.
        Host.chooseContextItem(screen, row, 6);
        Host.await(() -> screen.showingTrackInfo);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The order matters: tests index the result, so position 4 is the stream status and position 5
     * the description.
     */
    private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    @Test
    public void startShowsTheTitleTheTracksWithTheFeedsEpisodesAndNoTrack() {
        List<String> rows = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // loop needs all five rows to fit at the configured screen size.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(list.findViewHolderForAdapterPosition(i).itemView, R.id.title).get(0));
        }
        assertEquals("Talk Radio", screen.getTitle());
        assertEquals(Arrays.asList("Talk Radio Intro", "News Jingle", "Telsaria Live", "Episode One - The Harbour",
                "Episode Two - The Hills"), rows);
        // Before anything plays, the bar reads "No track" and both times read "0:00".
        assertEquals(Arrays.asList("No track", "0:00", "0:00"),
                texts(screen.getWindow().getDecorView(), R.id.track_title, R.id.time_current, R.id.time_total));
    }

    @Test
    public void liveStreamInfoIsTheStandInsStatus() throws Exception {
        // Reading the /live stream's input opens a real listener, so the status page counts at
        // least one listener; it is disconnected only after the dialog is built, keeping it
        // counted while the status is fetched.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + Host.PORT + "/live").openConnection();
        listener.getInputStream();
        AlertDialog dialog = trackInfo(2);
        listener.disconnect();

        List<String> shown = texts(dialog.getWindow().getDecorView(), SECTIONS);
        // A live item's title section holds the title, a blank line and "live"; artist, album and
        // year are hidden, so they read "".
        assertEquals(Arrays.asList("Telsaria Live\n\nlive", "", "", ""), shown.subList(0, 4));
        // Other runs may listen to the stand-in too: at least this test's listener is counted.
        assertTrue(shown.get(4), shown.get(4).matches("Stream is online\nListeners: [1-9]\\d* \\(1 unique\\)\n"
                + "Peak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 32 kbps"));
        assertEquals("The live stream.", shown.get(5));
    }

    @Test
    public void streamWithoutStatusPageShowsTitleAndDescriptionAndAFailedLoadAToast() throws Exception {
        String page = "<html><body>It works!</body></html>";
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // item's uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is plain ASCII, so page.length() equals its UTF-8 byte count, which is what
            // Content-Length must give.
            exchange.sendResponseHeaders(200, page.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page.getBytes("UTF-8"));
            }
        });
        server.start();
        ((AudioListAdapter) list.getAdapter()).getItem(2).uri = "http://localhost:" + server.getAddress().getPort() + "/live";
        // With row 2 pointed at this server, the status request gets HTML that is not a stream
        // status page.
        AlertDialog dialog = trackInfo(2);

        // The unparsed page is kept in lastBadHtml, so the test can see that the fetch reached the
        // server and that only the parsing gave up.
        assertEquals(page, screen.lastBadHtml);
        assertEquals(Arrays.asList("Telsaria Live", "", "", "", "", "The live stream."),
                texts(dialog.getWindow().getDecorView(), SECTIONS));

        // OK closes the dialog first; once the server is stopped, the second request for the same
        // row cannot connect, so a toast takes the place of the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        server.stop(0);
        Host.chooseContextItem(screen, 2, 6);
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetInfoShowsTheFilesTagsOrOnlyTitleAndDescriptionWhenItCantBeOpened() throws Exception {
        // The metadata is keyed by this asset's descriptor, offset and length, so the screen has
        // to open the same region of intro.mp3 for the shadow retriever to return Ann, Mornings
        // and 1999.
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio456298/intro.mp3")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Mornings");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        }
        AlertDialog dialog = trackInfo(0);
        assertEquals(Arrays.asList("Talk Radio Intro", "Ann", "Mornings", "1999", "", "The show opens."),
                texts(dialog.getWindow().getDecorView(), SECTIONS));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal finish before the dialog is removed and row 1 is asked for.
        Host.idle();
        // Robolectric prepares a managed dialog only when it creates it (Android: each time it shows).
        screen.removeDialog(2);
        ((AudioListAdapter) list.getAdapter()).getItem(1).uri = "missing.mp3";
        // "missing.mp3" gives the screen no tags to read, so artist, album and year stay hidden
        // and only the title and description are shown.
        dialog = trackInfo(1);
        assertEquals(Arrays.asList("News Jingle", "", "", "", "", "Before the news."),
                texts(dialog.getWindow().getDecorView(), SECTIONS));
    }
}
