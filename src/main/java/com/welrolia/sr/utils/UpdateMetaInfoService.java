/*
 * Runs as a foreground service that polls the SHOUTcast status page every 20 seconds on a
 * background HandlerThread and stores the parsed title in the shared MusicProvider. After a title
 * change, it searches Spotify for a cover image and notifies the registered listeners. The static
 * listener set and the stop flag link the static addListener and removeListener to the running
 * service. Removing the last listener sets the flag, so the next tick calls stopSelf. onCreate
 * must fill in the host and port before the first poll, because getTitle reads them.
 */
package com.welrolia.sr.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.welrolia.sr.R;
import com.welrolia.sr.model.MusicProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMetaInfoService extends Service {

    private static final String TAG  = "SRApp.UpdateMusic";
    /**
     * The copy-on-write set lets the notify loops on the polling thread iterate over a snapshot
     * while listeners are added or removed from other threads.
     */
    private static volatile Set<MetadataUpdatedListener> mListeners;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Checked at each tick. It is set by removeListener when the set empties, and cleared by
     * onCreate and addListener.
     */
    private static boolean mStopUpdatingMeta;
    private MusicProvider mMusicProvider;
    private HandlerThread mHandlerThread;

    private final static int NOTIF_ID = 1;

    // Thread repetition interval
    private static final int mInterval = 20 * 1000;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
         super.onCreate();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        // Promotes the service to the foreground with a notification built from a bare builder
        // under NOTIF_ID. stopForeground(true) in onDestroy removes that notification.
        startForeground(NOTIF_ID, mBuilder.build());

        mStopUpdatingMeta = false;

        if(mMusicProvider == null) {
            mMusicProvider = MusicProvider.getInstance();
        }

        // This must run before tryToUpdateInfo, because the first tick runs getTitle, which needs
        // the domain and port.
        initSHOUTcastServerInfo();

        tryToUpdateInfo();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; polling restarts only through
        // a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Teardown runs only when no listener remains.
        if(mListeners.isEmpty()) {
            super.onDestroy();

            mStopUpdatingMeta = true;
            mListeners = null;

            // Dropping the pending tick before quitting the thread keeps the runnable from running
            // again on a dead looper.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mHandlerThread.quit();
            mHandlerThread = null;

            stopForeground( true );
        }

    }

    /**
     * Network work runs on its own thread, off the main thread. The runnable is posted at once and
     * then reposts itself every mInterval. The cover lookup runs only after a title change, and
     * the title is announced before the slower Spotify request.
     */
    private void tryToUpdateInfo() {

        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mRunnable = new Runnable() {
            @Override
            public void run() {

                if(!mStopUpdatingMeta) {
                    if(getTitle()) {
                        notifyTitleUpdateToAll();
                        if(getAlbumCover()) notifyImageUpdateToAll();
                    }
                    // onDestroy sets mHandler to null, so a tick that is still running during
                    // teardown does not schedule another.
                    if(mHandler != null) {
                        mHandler.postDelayed(this, mInterval);
                    }
                } else {
                    // No repost happens in this branch, so polling ends here.
                    stopSelf();
                    Log.d(TAG, "UpdateMetaService stopped");
                }
            }
        };

        mHandler.post(mRunnable);
    }

    /**
     * Called from the polling thread on each tick, and from whatever thread calls addListener.
     */
    private static void notifyTitleUpdateToAll() {

        if(mListeners == null || mListeners.size() == 0) {
            return;
        }

        for(MetadataUpdatedListener listener : mListeners) {
            listener.onSongTitleUpdated();
        }
    }

    private static void notifyImageUpdateToAll() {

        if(mListeners == null || mListeners.size() == 0) {
            return;
        }

        for(MetadataUpdatedListener listener : mListeners) {
            listener.onCoverImageUpdated();
        }
    }

    /**
     * After registering, both notify methods run at once, so every listener, including the new
     * one, is sent the title and cover callbacks immediately.
     */
    public static void addListener(final MetadataUpdatedListener newListener) {

        // The first listener creates the set. Every add clears the stop flag, so a listener added
        // again before the next tick keeps the polling. A repeated add is harmless because the
        // set holds each listener once.
        if(mListeners == null) {
            mListeners = new CopyOnWriteArraySet<>();
            mListeners.add(newListener);
        }
        mStopUpdatingMeta = false;

        mListeners.add(newListener);

        notifyTitleUpdateToAll();
        notifyImageUpdateToAll();
    }

    /**
     * Removing the last listener only sets the flag; the service stops at the next tick, up to 20
     * seconds later.
     */
    public static void removeListener(final MetadataUpdatedListener listener) {

        if(mListeners == null || mListeners.size() == 0) {
            return;
        }

        mListeners.remove(listener);

        if(mListeners.isEmpty()) {
            mStopUpdatingMeta = true;
        }
    }

    /**
     * Sends an HTTP/1.0 request for /status.xsl over a raw socket and reads until the server
     * closes the connection. It passes the joined text to parseResponse and returns true only when
     * the stored title changed.
     */
    public boolean getTitle() {

        // A poll that fails below reports no change.
        boolean titleUpdated = false;

        Log.d("Avem domain:", mMusicProvider.getSHOUTcastDomain());
        Log.d("Avem port:", mMusicProvider.getSHOUTcastPort());

        Socket sock = null;

        try {
            InetAddress serverAddr = InetAddress.getByName(mMusicProvider.getSHOUTcastDomain());
            // A port that is not numeric throws NumberFormatException here; the catch below
            // absorbs it and the poll returns false.
            sock = new Socket(
                    serverAddr,
                    Integer.parseInt(mMusicProvider.getSHOUTcastPort())
            );

            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(sock.getOutputStream())), true);

            // The PrintWriter was created with auto-flush, so println sends the request at once;
            // the headers end with a blank line.
            out.println(
                    "GET /status.xsl HTTP/1.0\r\n"
                            + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) "
                            + "AppleWebKit/534.24 (KHTML, like Gecko) "
                            + "Chrome/11.0.696.68 Safari/534.24\r\n"
                            + "\r\n");

            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));

            String inputLine;
            String result = "";

            while ((inputLine = in.readLine()) != null) {
                // readLine strips line endings, so the page becomes one line with no newlines.
                result += inputLine;
            }

            out.close();
            in.close();

            sock.close();

            titleUpdated = parseResponse(result);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            // Closing the socket also closes its streams when an exception skipped the closes above.
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException ignored) {}
            }
        }

        return titleUpdated;
    }

    /**
     * Matching is done in two stages. The first regex finds the table row that starts with the
     * "Current Song:" cell, and the second takes the first streamdata cell from the rest of that
     * row. For example, "<td>Current Song:</td><td class=\"streamdata\">A - B</td></tr>" yields "A
     * - B". If no such row exists, the method returns false.
     */
    private boolean parseResponse(String result) {

        // Time to extract current song
        Pattern p = Pattern.compile("<td>Current Song:</td>(.*?)</tr>", Pattern.CASE_INSENSITIVE |
                Pattern.MULTILINE);
        Matcher m = p.matcher(result);

        String songTitle;
        boolean updateTitleWithNew = false;

        if (m.find()) {

            p = Pattern
                    .compile("<td class=\"streamdata\">(.*?)</td>", Pattern.CASE_INSENSITIVE
                            | Pattern.MULTILINE);
            m = p.matcher(m.group(1));
            m.find();

            Log.d("Am gasit titlul: ", m.group(1));
            songTitle = null;

            // This one offline marker is replaced by the default title resource.
            if (m.group(1).equals("Airtime - offline")) {
                songTitle = getString(R.string.default_song_title);
            }

            if (songTitle == null)
                songTitle = m.group(1);

            updateTitleWithNew = updateTitleWithNew(songTitle);
        }

        return updateTitleWithNew;
    }

    /**
     * A decoded title longer than one character is stored if it differs from the current one. An
     * empty or one-character title falls back to the default title, which counts as an update only
     * if that default is not already stored.
     */
    private boolean updateTitleWithNew(String newSongTitleString) {

        boolean updated = false;
        // Entities such as "&amp;" are decoded before comparing, so an encoded and a decoded form
        // of the same title count as equal.
        String songTitle = Html.fromHtml(newSongTitleString).toString();

        if (songTitle != null && songTitle.length() > 1) {

            if (!songTitle.equals(mMusicProvider.getCurrentSongTitle())) {
                mMusicProvider.setCurrentSongTitle(songTitle);
                updated = true;
            }

        } else {

            if (!mMusicProvider.getCurrentSongTitle().equals(getString(R.string.default_song_title))) {

                mMusicProvider.setCurrentSongTitle(getString(R.string.default_song_title));
                updated = true;

            }

        }

        return updated;
    }

    /**
     * First searches tracks by artist and cleaned title. If that fails or yields nothing, it
     * searches by artist alone. It returns true whenever the stored URL changes, including a
     * change to an empty string after both searches fail.
     */
    public boolean getAlbumCover() {

        boolean changed = true;
        String newSpotifyLink = "";

        try {
            // Removes bitrate tags, so "Song 128kbps" becomes "Song". The system property
            // "spotify.api" overrides the API base URL.
            String normalizedTitle = mMusicProvider.getSongTitle().replaceAll("128kbps", "").replaceAll("256kbps", "").replaceAll("384kbps", "").trim();

            // URLEncoder turns spaces into "+", so artist "A B" is sent as "A+B".
            String spotifyAlbumSource = String.format(System.getProperty("spotify.api", "https://api.spotify.com") + "/v1/search?query=artist:%s+track:%s&type=track&limit=1",
                    URLEncoder.encode(mMusicProvider.getSongArtist(), "UTF-8"),
                    URLEncoder.encode(normalizedTitle, "UTF-8"));

            newSpotifyLink = extractExtraLargeImageLinkFromSpotifyJSON(readJsonFromUrl(spotifyAlbumSource), true);

        } catch (Exception ignored) {}

        if (newSpotifyLink == null || newSpotifyLink.isEmpty()) {
            try {
                String spotifyArtistSource = String.format(System.getProperty("spotify.api", "https://api.spotify.com") + "/v1/search?query=artist:%s&type=artist&limit=1",
                        URLEncoder.encode(mMusicProvider.getSongArtist(), "UTF-8"));
                newSpotifyLink = extractExtraLargeImageLinkFromSpotifyJSON(readJsonFromUrl(spotifyArtistSource), false);

            } catch (Exception ignored) {}

        }

        // If the URL equals the stored one, this returns false and no image callback is sent.
        if (!newSpotifyLink.equals(mMusicProvider.getAlbumCoverImageURL())) {
            mMusicProvider.setAlbumCoverImageURL(newSpotifyLink);

        } else changed = false;

        return changed;
    }

    /**
     * Reads one char at a time until read returns -1 at end of stream.
     */
    private String readAll(Reader rd) throws IOException {

        StringBuilder sb = new StringBuilder();
        int cp;

        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }

        return sb.toString();
    }

    /**
     * Sends a GET with no body and returns the parsed object. An IOException, which getInputStream
     * throws for HTTP error statuses, makes it return null. A JSONException passes to the caller.
     * In both cases the finally block disconnects and closes the stream.
     */
    private JSONObject readJsonFromUrl(String url) throws IOException, JSONException {

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        JSONObject json = null;

        try {
            URL urlGet = new URL(url);

            urlConnection = (HttpURLConnection) urlGet.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            is = urlConnection.getInputStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            String jsonText = readAll(rd);

            json = new JSONObject(jsonText);

        } catch (IOException ex) {
            return json;
        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (is != null) {
                is.close();
            }
        }

        return json;
    }

    private String extractExtraLargeImageLinkFromLastFMJSON(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("track").getJSONObject("album")
                .getJSONArray("image").getJSONObject(3).getString("#text").replace("300x300", "500x500");
    }

    /**
     * With track set, it reads tracks.items[0].album.images[0].url; otherwise it reads
     * artists.items[0].images[0].url. A result with no items throws JSONException, which
     * getAlbumCover's catch absorbs, leaving the link empty.
     */
    private String extractExtraLargeImageLinkFromSpotifyJSON(JSONObject jsonObject, boolean track) throws JSONException {

        String extraLargeImageLink;

        if (track) {
            JSONArray items = jsonObject.getJSONObject("tracks").getJSONArray("items");
            JSONArray images = items.getJSONObject(0).getJSONObject("album")
                    .getJSONArray("images");

            extraLargeImageLink = images.getJSONObject(0).getString("url");
        } else {
            JSONArray items = jsonObject.getJSONObject("artists").getJSONArray("items");
            JSONArray images = items.getJSONObject(0).getJSONArray("images");

            extraLargeImageLink = images.getJSONObject(0).getString("url");
        }

        return extraLargeImageLink;
    }


    private void initSHOUTcastServerInfo() {

        mMusicProvider.setStreamAddress(getString(R.string.app_shoutcast_link));

        if(mMusicProvider.getStreamAddress() != null) {
            if(mMusicProvider.getSHOUTcastDomain() == null) {
                Pattern p = Pattern.compile("http://(.*?):(.*?)/", Pattern.CASE_INSENSITIVE |
                        Pattern.MULTILINE);
                Matcher m = p.matcher(mMusicProvider.getStreamAddress());

                if (m.find()) {
                    mMusicProvider.setSHOUTcastDomain(m.group(1));
                    mMusicProvider.setSHOUTcastPort(m.group(2));
                } else Log.d(TAG, "Can't extract domain and port from stream address");
            }
        } else Log.d(TAG, "You should set a streaming address first");
    }

    /**
     * Callbacks can arrive on the polling thread or on the thread that called addListener, so
     * implementers must switch threads before touching UI.
     */
    public interface MetadataUpdatedListener {
        void onSongTitleUpdated();
        void onCoverImageUpdated();
        void onExtraInfoPrepared();
    }

}
