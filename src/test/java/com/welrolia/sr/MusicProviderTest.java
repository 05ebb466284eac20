/*
 * Checks how MusicProvider splits a full title into artist and song, that its stream address keeps
 * the first value set, and which SHOUTcast versions it accepts.
 */
package com.welrolia.sr;

import static org.junit.Assert.assertEquals;

import com.welrolia.sr.model.MusicProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {

    private final MusicProvider mMusic = MusicProvider.getInstance();

    @Test
    public void titleSplitsOnSpacedDashFirstThenOnBareDash() {
        // The spaced dash wins, so the hyphen inside Jay-Z stays part of the artist.
        mMusic.setCurrentSongTitle("Jay-Z - Song");
        assertEquals("Jay-Z", mMusic.getSongArtist());
        assertEquals("Song", mMusic.getSongTitle());

        mMusic.setCurrentSongTitle("A-B");
        assertEquals("A", mMusic.getSongArtist());
        assertEquals("B", mMusic.getSongTitle());

        // A title with no dash replaces only the full title, and artist and song keep A and B from
        // the call before.
        mMusic.setCurrentSongTitle("No split here");
        assertEquals("No split here", mMusic.getCurrentSongTitle());
        assertEquals("A", mMusic.getSongArtist());
        assertEquals("B", mMusic.getSongTitle());
    }

    @Test
    public void streamAddressKeepsItsFirstValue() {
        // The address is static: the first value is the stream link, as the service sets it.
        String link = RuntimeEnvironment.getApplication().getString(R.string.app_shoutcast_link);
        mMusic.setStreamAddress(link);

        mMusic.setStreamAddress("http://other:1/");
        assertEquals(link, mMusic.getStreamAddress());
    }

    @Test
    public void versionTakesOnlyOneAndTwo() {
        mMusic.setSHOUTcastVersion(2);
        // The values 3 and 0 are ignored, leaving the 2 that was set first.
        mMusic.setSHOUTcastVersion(3);
        mMusic.setSHOUTcastVersion(0);
        assertEquals(2, mMusic.getSHOUTcastVersion());

        mMusic.setSHOUTcastVersion(1);
        assertEquals(1, mMusic.getSHOUTcastVersion());
    }
}
