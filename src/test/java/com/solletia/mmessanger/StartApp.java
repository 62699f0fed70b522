/*
 * Launches the app through AppHost and, for five seconds of wall-clock time, polls host.top().
 * Each time the top activity changes, it pumps 500 ms and then saves a shot.
 */
package com.solletia.mmessanger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): starts the app as Android would, runs it for a few seconds and
 * saves a screenshot of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        Activity shown = null;
        int screen = 0;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (host.top() != shown) {
                shown = host.top();
                host.pump(500);
                // The counter is raised before use, so the second activity reached is saved under
                // "2-" plus its simple class name.
                host.shot(++screen + "-" + shown.getClass().getSimpleName());
            }
            host.pump(100);
        }
    }
}
