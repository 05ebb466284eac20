/*
 * Shows the song title and album cover held by the MusicProvider singleton and redraws them when
 * UpdateMetaInfoService calls back through its listener interface. The activity starts the service
 * and stays registered only between onStart and onStop. Each callback reads the new value from
 * MusicProvider instead of receiving it. A title goes straight to the UI thread, while a cover is
 * first downloaded and decoded on a thread of its own.
 */
package com.welrolia.sr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrolia.sr.model.MusicProvider;
import com.welrolia.sr.utils.UpdateMetaInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MainActivity extends Activity implements UpdateMetaInfoService.MetadataUpdatedListener {

    private static final String TAG = "SRApp.MainActivity";

    private TextView mSongTitle;
    private ImageView mAlbumCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSongTitle = findViewById(R.id.song_title);
        mAlbumCover = findViewById(R.id.album_cover);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Calling startService on every onStart is harmless: Android creates a running service
        // only once and just delivers another start command.
        startService(new Intent(this, UpdateMetaInfoService.class));
        UpdateMetaInfoService.addListener(this);
    }

    @Override
    protected void onStop() {
        UpdateMetaInfoService.removeListener(this);

        super.onStop();
    }

    // The service calls the listener from its poll thread, so the views are set on the UI thread.
    @Override
    public void onSongTitleUpdated() {
        final String title = MusicProvider.getInstance().getCurrentSongTitle();

        runOnUiThread(() -> mSongTitle.setText(title));
    }

    @Override
    public void onCoverImageUpdated() {
        final String url = MusicProvider.getInstance().getAlbumCoverImageURL();

        // The empty URL that the service stores when no cover is found clears the picture without
        // any download.
        if (url.isEmpty()) {
            runOnUiThread(() -> mAlbumCover.setImageDrawable(null));
            return;
        }

        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap cover = BitmapFactory.decodeStream(in);
                runOnUiThread(() -> mAlbumCover.setImageBitmap(cover));
            } catch (IOException e) {
                Log.d(TAG, "Couldn't load the cover: " + e);
            }
        }).start();
    }

    @Override
    public void onExtraInfoPrepared() {}
}
