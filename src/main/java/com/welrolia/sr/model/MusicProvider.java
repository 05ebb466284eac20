/*
 * Keeps one shared, lazily created record of the radio stream and what it is playing: the stream
 * address, the SHOUTcast host, port and version, the cover image URL, and the current title.
 * Setting the title also splits it into artist and song title, which callers read back through
 * their own getters. The stream address is static and can be written only once; the other fields
 * can be overwritten at any time.
 */
package com.welrolia.sr.model;

import android.util.Log;

public class MusicProvider {

    private static final String TAG = "SRApp.MusicProvider";

    private String mAlbumCoverImageURL = "";
    /**
     * Static, so it outlives any one instance and is shared by every caller of getInstance.
     */
    private static String mStreamAddress;
    private String mSHOUTcastLink;
    private String mSHOUTcastDomain;
    private String mSHOUTcastPort;
    /**
     * Stays 0 until setSHOUTcastVersion gets an accepted value.
     */
    private int mSHOUTcastVersion = 0;
    private String mCurrentSongTitle = "   ";
    private String mSongArtist;
    private String mSongTitle;
    private static MusicProvider sMusicProvider;

    private MusicProvider() {}

    public static MusicProvider getInstance() {

        if(sMusicProvider == null) {
            sMusicProvider = new MusicProvider();
        }

        return sMusicProvider;
    }

    public String getStreamAddress() {
        return mStreamAddress;
    }

    public void setStreamAddress(String streamAddress) {
        // Only the first non-null value is kept; every later call is ignored, even with a
        // different address.
        if(mStreamAddress == null) {
            mStreamAddress = streamAddress;
        }
    }

    public String getSHOUTcastLink() {
        return mSHOUTcastLink;
    }

    public void setSHOUTcastLink(String shoutcastLink) {
        this.mSHOUTcastLink = shoutcastLink;
    }

    public String getSHOUTcastDomain() {
        return mSHOUTcastDomain;
    }

    public void setSHOUTcastDomain(String shoutcastDomain) {
        this.mSHOUTcastDomain = shoutcastDomain;
    }

    public String getSHOUTcastPort() {
        return mSHOUTcastPort;
    }

    public void setSHOUTcastPort(String shoutcastPort) {
        this.mSHOUTcastPort = shoutcastPort;
    }

    public String getAlbumCoverImageURL() {
        return mAlbumCoverImageURL;
    }

    public void setAlbumCoverImageURL(String albumCoverImageURL) {
        this.mAlbumCoverImageURL = albumCoverImageURL;
    }

    public int getSHOUTcastVersion() {
        return mSHOUTcastVersion;
    }

    public void setSHOUTcastVersion(int shoutcastVersion) {
        // Only 1 or 2 are stored; any other value is logged and the previous version stays.
        if(shoutcastVersion < 1 || shoutcastVersion > 2) {
            Log.d(TAG, "Invalid SHOUTcast server version to be set!");
        } else this.mSHOUTcastVersion = shoutcastVersion;
    }

    public String getCurrentSongTitle() {
        return mCurrentSongTitle;
    }

    /**
     * The split tries " - " first and then a bare "-". For example, "Artist - Song" gives artist
     * "Artist" and title "Song". "A-B-C" gives three parts both times, so it is only logged and
     * the previous artist and title stay. "Artist - " first gives one part and then ["Artist ", "
     * "], so the title becomes empty.
     */
    public void setCurrentSongTitle(String currentSongTitle) {
        this.mCurrentSongTitle = currentSongTitle;


        String titleArray[] = mCurrentSongTitle.split(" - ");


        if(titleArray.length == 2) {
            // The regex trims leading and trailing whitespace, like trim().
            setSongArtist(titleArray[0].replaceAll("^\\s+|\\s+$", ""));
            setSongTitle(titleArray[1].replaceAll("^\\s+|\\s+$", ""));
        } else {
            titleArray = mCurrentSongTitle.split("-");

            if(titleArray.length == 2) {
                setSongArtist(titleArray[0].replaceAll("^\\s+|\\s+$", ""));
                setSongTitle(titleArray[1].replaceAll("^\\s+|\\s+$", ""));
            } else Log.d(TAG, "Couldn't extract artist and song title from currently playing media");
        }
    }

    private void setSongArtist(String songArtist) {
        mSongArtist = songArtist;
    }

   private void setSongTitle(String songTitle) {
        mSongTitle = songTitle;
    }

    public String getSongArtist() {
        return mSongArtist;
    }

    public String getSongTitle() {
        return mSongTitle;
    }

}
