/*
 * Tests UpdateMetaInfoService against one local HTTP server that serves both the status page and
 * the search answers. setUp points MusicProvider's host and port and the spotify.api property at
 * that server, and resets the title and cover, which live in the MusicProvider singleton. Tests
 * fill the answer map with playing and found, and move Robolectric's paused loopers and clock with
 * await, idleServices and tick. They then call getTitle or getAlbumCover, which return true when
 * the stored value changed and false when it did not.
 */
package com.welrolia.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welrolia.sr.model.MusicProvider;
import com.welrolia.sr.utils.UpdateMetaInfoService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UpdateMetaInfoServiceTest {

    // One in-test server on a free port stands for the streaming server and the search API: it
    // answers each request URI from the map, and 404 otherwise.
    private final Map<String, byte[]> mAnswers = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private String mBase;
    private final MusicProvider mMusic = MusicProvider.getInstance();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes its default, while binding
        // to loopback keeps the server local.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = mAnswers.get(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://localhost:" + mServer.getAddress().getPort();
        // The service's searches go to the base URL in this property, so the answers set with
        // found stand in for the public API.
        System.setProperty("spotify.api", mBase);
        mMusic.setSHOUTcastDomain("localhost");
        mMusic.setSHOUTcastPort(String.valueOf(mServer.getAddress().getPort()));
        // A blank title matches nothing a status page gives, so the next title read counts as a
        // change, and it is also the first value a new listener hears.
        mMusic.setCurrentSongTitle("   ");
        mMusic.setAlbumCoverImageURL("");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void playing(String song) {
        // Mimics the status page's mount and Current Song rows. The song goes in as raw HTML, so a
        // test writes entities such as &amp; itself.
        mAnswers.put("/status.xsl", ("<table><tr><td>Mount Point:</td><td class=\"streamdata\">/airtime_128</td></tr>\n"
                + "<tr><td>Current Song:</td>\n<td class=\"streamdata\">" + song + "</td></tr></table>").getBytes());
    }

    private void found(String query, String type, String json) {
        // The key must equal the request URI the service sends, parameter order and limit=1
        // included, or the server answers 404.
        mAnswers.put("/v1/search?query=" + query + "&type=" + type + "&limit=1", json.getBytes());
    }

    private static String trackWithAlbumImage(String url) {
        return "{\"tracks\":{\"items\":[{\"album\":{\"images\":[{\"url\":\"" + url + "\"}]}}]}}";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, about 5 s, idling the main looper each time so work
        // posted with runOnUiThread runs. The last check then fails the test on a time-out.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // Waits until the service's poll thread has run what is due, such as the first poll on start.
    private static void idleServices() {
        // Robolectric's loopers are paused, so a background looper runs its due tasks only when it
        // is idled here.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
    }

    private static void tick() {
        // Twenty seconds of fake clock is enough for the next poll, as the listener test shows,
        // where one tick brings in a new title.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        idleServices();
    }

    private UpdateMetaInfoService startService() {
        // Only create runs, with no start command, and the tests show that is enough to go
        // foreground and make the first poll.
        UpdateMetaInfoService service = Robolectric.buildService(UpdateMetaInfoService.class).create().get();
        idleServices();
        return service;
    }

    @Test
    public void startShowsTheSongAndItsCover() throws Exception {
        playing("Daft Punk - Get Lucky");
        found("artist:Daft+Punk+track:Get+Lucky", "track", trackWithAlbumImage(mBase + "/cover.png"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 48 PNG, so a height of 48 shows that this very picture reached the view.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        mAnswers.put("/cover.png", png.toByteArray());

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs onStart, whose startService Robolectric only records, so the service is built
        // from that recorded Intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateMetaInfoService.class, started).create();
        TextView title = activity.get().findViewById(R.id.song_title);
        ImageView cover = activity.get().findViewById(R.id.album_cover);

        // The cover is downloaded on its own thread, so the test waits for it instead of checking
        // at once.
        await(() -> cover.getDrawable() != null);
        assertEquals("Daft Punk - Get Lucky", title.getText().toString());
        assertEquals(48, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
        activity.stop();
    }

    @Test
    public void serviceStartGoesForegroundWithHostAndPortFromTheStreamLink() {
        // With no domain set, starting the service fills in localhost and port 8000 itself,
        // replacing the test server's port from setUp.
        mMusic.setSHOUTcastDomain(null);
        UpdateMetaInfoService service = startService();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("localhost", mMusic.getSHOUTcastDomain());
        assertEquals("8000", mMusic.getSHOUTcastPort());
    }

    @Test
    public void pollDecodesStoresAndSplitsANewTitleOnce() {
        UpdateMetaInfoService service = startService();
        // The page sends &amp;, and the stored title has it decoded to &.
        playing("Simon &amp; Garfunkel - The Boxer");

        assertTrue(service.getTitle());
        assertEquals("Simon & Garfunkel - The Boxer", mMusic.getCurrentSongTitle());
        assertEquals("Simon & Garfunkel", mMusic.getSongArtist());
        assertEquals("The Boxer", mMusic.getSongTitle());
        assertFalse(service.getTitle());
    }

    @Test
    public void offlineAndOneCharacterTitlesGiveTheDefaultTitle() {
        UpdateMetaInfoService service = startService();
        String standard = service.getString(R.string.default_song_title);

        playing("Airtime - offline");
        assertTrue(service.getTitle());
        assertEquals(standard, mMusic.getCurrentSongTitle());

        // A real title comes first so that the switch to the default title below is a change and
        // returns true.
        playing("A - B");
        service.getTitle();
        playing("X");
        assertTrue(service.getTitle());
        assertEquals(standard, mMusic.getCurrentSongTitle());
    }

    @Test
    public void unreachableServerReportsNoChange() throws IOException {
        UpdateMetaInfoService service = startService();
        // Closing the socket frees its port with nothing listening, so the request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            mMusic.setSHOUTcastPort(String.valueOf(closed.getLocalPort()));
        }

        assertFalse(service.getTitle());
    }

    @Test
    public void coverIsTheTracksAlbumImageSearchedWithoutBitrateTags() {
        UpdateMetaInfoService service = startService();
        // The 128kbps tag is left out of the search, as the key given to found shows.
        mMusic.setCurrentSongTitle("Daft Punk - Get Lucky 128kbps");
        found("artist:Daft+Punk+track:Get+Lucky", "track", trackWithAlbumImage("http://img/album.png"));

        assertTrue(service.getAlbumCover());
        assertEquals("http://img/album.png", mMusic.getAlbumCoverImageURL());
    }

    @Test
    public void coverFallsBackToTheArtistAndIsClearedWhenBothMiss() {
        UpdateMetaInfoService service = startService();
        mMusic.setCurrentSongTitle("Queen - Unknown");
        // An empty track list makes the service fall back to an artist search and take that
        // artist's image.
        found("artist:Queen+track:Unknown", "track", "{\"tracks\":{\"items\":[]}}");
        found("artist:Queen", "artist", "{\"artists\":{\"items\":[{\"images\":[{\"url\":\"http://img/queen.png\"}]}]}}");

        assertTrue(service.getAlbumCover());
        assertEquals("http://img/queen.png", mMusic.getAlbumCoverImageURL());

        // With no answers both searches get 404: the cover is cleared to empty once, and a second
        // call then sees no change.
        mAnswers.clear();
        assertTrue(service.getAlbumCover());
        assertEquals("", mMusic.getAlbumCoverImageURL());
        assertFalse(service.getAlbumCover());
    }

    @Test
    public void listenersHearEachChangeAndTheLastRemovalStopsThePolling() {
        List<String> heard = new CopyOnWriteArrayList<>();
        UpdateMetaInfoService.MetadataUpdatedListener listener = new UpdateMetaInfoService.MetadataUpdatedListener() {
            @Override
            public void onSongTitleUpdated() {
                heard.add(mMusic.getCurrentSongTitle());
            }

            @Override
            public void onCoverImageUpdated() {
                heard.add("cover " + mMusic.getAlbumCoverImageURL());
            }

            @Override
            public void onExtraInfoPrepared() {}
        };

        UpdateMetaInfoService.addListener(listener);
        // addListener calls back at once with the current values, the blank title and the empty
        // cover from setUp.
        assertEquals(List.of("   ", "cover "), heard);

        playing("A - B");
        UpdateMetaInfoService service = startService();
        assertEquals("A - B", heard.get(2));

        // Away and back within one tick: the polling goes on.
        UpdateMetaInfoService.removeListener(listener);
        UpdateMetaInfoService.addListener(listener);
        playing("C - D");
        tick();
        assertTrue(heard.contains("C - D"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        UpdateMetaInfoService.removeListener(listener);
        tick();
        // With no listener left, the next tick has the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
