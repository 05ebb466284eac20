/*
 * Runs the app in Robolectric with real waiting in between, and prints the screen as one text line
 * each time it changes.
 */
package com.welrolia.sr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrolia.sr.utils.UpdateMetaInfoService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The host's part under Robolectric, not a test: it starts the app as Android would, lets the
// clock run with real time for -Dlaunch.seconds (120 by default), and prints what the screen shows
// each time it changes. Started by the README's start command (mvn test -Dtest=Launch).
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the Intent from MainActivity.onStart, so the service is built
        // from it, created and given a start command (flags 0, start id 1) by hand.
        Robolectric.buildService(UpdateMetaInfoService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        TextView title = activity.get().findViewById(R.id.song_title);
        ImageView cover = activity.get().findViewById(R.id.album_cover);
        String shown = "";
        // There are ten steps of 100 ms per second, so the default of 120 gives 1200 steps.
        for (long step = 0; step < Long.getLong("launch.seconds", 120) * 10; step++) {
            Thread.sleep(100);
            // The real sleep lets the service's threads do their network work, and the paused main
            // looper then moves on by the same 100 ms so posted UI updates and delayed main-thread
            // tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            BitmapDrawable image = (BitmapDrawable) cover.getDrawable();
            String screen = "title: " + title.getText() + " | cover: " + (image == null ? "none"
                    : image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight());
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
        }
        activity.stop();
    }
}
