package com.telmero.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmero.mobile.mobile.Mobile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a device does, under Robolectric, and prints its log:
 * {@code mvn -q test -Dtest=Launch -Dunlock=first_win,high_score}. The ids given in "unlock" are
 * queued in the game's place. It asserts nothing, and {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = MainActivityTest.launch().setup();
        app.windowFocusChanged(true);
        for (String localID : System.getProperty("unlock", "").split(",")) {
            if (!localID.isEmpty()) {
                Mobile.unlockAchievement(localID);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.pause().stop().destroy();
    }
}
