/*
 * Drives MainActivity under Robolectric from the launcher intent and checks each of its jobs by
 * reading the log: Seq, Mobile, EbitenView, GamesSignInClient and AchievementsClient log every
 * call, and calls() filters ShadowLog by tag so assertions compare ordered message strings. The
 * state the tests share is static (PlayGames.signedIn and acceptsSignIn, Mobile's achievement
 * queue, the log), so the @Before method resets it before each test. Time moves only when a test
 * idles the main looper, so polls and task results arrive where the test lets them.
 */
package com.telmero.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.system.Os;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.google.android.gms.games.PlayGames;
import com.telmero.mobile.mobile.EbitenView;
import com.telmero.mobile.mobile.Mobile;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** Each job of MainActivity, started from the launcher intent as a device starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The id the activity is expected to pass to unlockImmediate for local id first_win;
     * HIGH_SCORE is the same for high_score.
     */
    private static final String FIRST_WIN = "CgkI0000000000EAIQAQ";
    private static final String HIGH_SCORE = "CgkI0000000000EAIQAg";
    /**
     * Both system bar types as one mask; ANDing requested visible types with it gives 0 only when
     * both bars were asked to hide.
     */
    private static final int BARS =
            WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    /** Robolectric's setenv does nothing; this keeps what the activity sets. */
    @Implements(Os.class)
    public static class ShadowEnvironment {
        /**
         * Static because the shadowed setenv is static; the overwrite flag is ignored, so each put
         * replaces the earlier value and a test reads the one the activity set last.
         */
        static final Map<String, String> variables = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            variables.put(name, value);
        }
    }

    /**
     * Runs before every test because the tests flip the PlayGames flags and leave ids queued in
     * Mobile, and each later test expects a signed-out player who accepts sign-in and an empty
     * queue.
     */
    @Before
    public void signedOutPlayerWithNothingQueued() {
        PlayGames.signedIn = false;
        PlayGames.acceptsSignIn = true;
        // nextAchievementUnlock returns "" once the queue is empty, which ends the loop; each call
        // also logs, which is why the log is cleared after it.
        while (!Mobile.nextAchievementUnlock().isEmpty()) {
        }
        ShadowLog.clear();
    }

    /** The activity as the launcher intent starts it; Launch starts it so too. */
    static ActivityController<MainActivity> launch() {
        // Asks the package manager for the launcher intent, so the activity starts the way a home
        // screen starts it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telmero.game");
        return Robolectric.buildActivity(MainActivity.class, launcher);
    }

    /** What reached the stand-ins of these tags, in order, from their log. */
    private static List<String> calls(String... tags) {
        List<String> wanted = Arrays.asList(tags);
        // Keeps the log's order and matches tags exactly, so two tags passed together show how
        // their calls interleave.
        return ShadowLog.getLogs().stream().filter(item -> wanted.contains(item.tag))
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private static long count(String tag, String call) {
        // A prefix match, so callers can leave out a logged return value:
        // "nextAchievementUnlock()" matches "nextAchievementUnlock() = first_win".
        return calls(tag).stream().filter(msg -> msg.startsWith(call)).count();
    }

    private static void runFor(long millis) {
        // Advances the paused looper's clock and runs every task due within that span; runFor(0)
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Job 1: launch the game full screen.

    @Test
    public void launchShowsTheGameFullScreen() {
        // setup() runs create, start, postCreate, resume and visible, so the window and content
        // are expected to be in place by then.
        MainActivity activity = launch().setup().get();

        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.layoutInDisplayCutoutMode);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(0, bars.getRequestedVisibleTypes() & BARS);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof EbitenView);
        // The application context, not the activity, is expected to reach Seq, and only once.
        assertEquals(Arrays.asList("setContext(" + activity.getApplicationContext() + ")"),
                calls("Seq"));
    }

    // Job 2: hand the device to the native side.

    @Test
    @Config(shadows = ShadowEnvironment.class)
    public void launchHandsTheDirectoriesAndDeviceFilesToTheNativeSide() throws Exception {
        // Only create runs, so the environment and both files are expected to be written during
        // onCreate.
        MainActivity activity = launch().create().get();

        Map<String, String> environment = ShadowEnvironment.variables;
        assertEquals(activity.getCacheDir().getAbsolutePath(), environment.get("TMPDIR"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), environment.get("FILESDIR"));
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // readString compares the whole file, so it must hold exactly width,height,dpi with no
        // trailing newline.
        assertEquals(dm.widthPixels + "," + dm.heightPixels + "," + dm.densityDpi,
                Files.readString(new File(activity.getFilesDir(), ".screen_metrics").toPath()));
        // readAllLines drops line ends, so these four values must come one per line in this order.
        assertEquals(
                Arrays.asList(Build.HARDWARE, Build.BOARD, Build.SOC_MODEL, Build.SOC_MANUFACTURER),
                Files.readAllLines(new File(activity.getFilesDir(), ".gpu_info").toPath()));
    }

    // Job 3: Play Games sign-in.

    @Test
    public void signedOutPlayerSignsInAndThePollStarts() {
        launch().setup();

        // The silent check answers false, so the interactive sign-in follows, and it succeeds
        // because acceptsSignIn is true.
        assertEquals(Arrays.asList("isAuthenticated() = false", "signIn() = true"),
                calls("GamesSignInClient"));
        assertEquals(1, count("Mobile", "configureAchievementPlatform(Google Play Games, true)"));
        // Exactly one poll is expected during setup, which means the first poll runs as soon as
        // sign-in completes.
        assertEquals(1, count("Mobile", "nextAchievementUnlock()"));
    }

    @Test
    public void signInRules() {
        // A player already signed in passes the silent check alone.
        PlayGames.signedIn = true;
        // A full teardown before the next case, so its activity cannot react to later changes of
        // the flags.
        launch().setup().pause().stop().destroy();
        assertEquals(Arrays.asList("isAuthenticated() = true"), calls("GamesSignInClient"));
        assertEquals(1, count("Mobile", "configureAchievementPlatform"));

        // A declined sign-in is logged, tells the native side nothing, and the next resume
        // tries again.
        PlayGames.signedIn = false;
        PlayGames.acceptsSignIn = false;
        ShadowLog.clear();
        ActivityController<MainActivity> app = launch().setup();
        assertEquals(1, count("VB", "Play Games sign-in unavailable"));
        assertEquals(0, count("Mobile", "configureAchievementPlatform"));
        PlayGames.acceptsSignIn = true;
        // Pausing and resuming is expected to retry sign-in; runFor(0) then delivers the posted
        // results, giving the declined pair followed by the accepted pair.
        app.pause().resume();
        runFor(0);
        assertEquals(Arrays.asList("isAuthenticated() = false", "signIn() = false",
                "isAuthenticated() = false", "signIn() = true"), calls("GamesSignInClient"));
        assertEquals(1, count("Mobile", "configureAchievementPlatform"));
        app.pause().stop().destroy();

        // Destroyed while the silent check runs: the result is dropped and no sign-in follows.
        PlayGames.signedIn = false;
        ShadowLog.clear();
        // Destroyed right after create; idling five seconds lets any pending result run, and only
        // the silent check may appear.
        launch().create().destroy();
        runFor(5000);
        assertEquals(Arrays.asList("isAuthenticated() = false"), calls("GamesSignInClient"));
        assertEquals(0, count("Mobile", "configureAchievementPlatform"));
    }

    // Job 4: report achievements.

    @Test
    public void queuedAchievementsAreReportedOneAPoll() {
        Mobile.unlockAchievement("first_win");
        Mobile.unlockAchievement("high_score");
        // Both ids are queued before launch and one is expected per poll: first_win during setup,
        // then high_score within the next 1000 ms.
        launch().setup();

        assertEquals(Arrays.asList("unlockImmediate(" + FIRST_WIN + ") signedIn=true"),
                calls("AchievementsClient"));
        assertEquals(1, count("Mobile", "completeAchievementUnlock(first_win, true)"));
        runFor(1000);
        assertEquals(Arrays.asList("unlockImmediate(" + FIRST_WIN + ") signedIn=true",
                "unlockImmediate(" + HIGH_SCORE + ") signedIn=true"), calls("AchievementsClient"));
        assertEquals(1, count("Mobile", "completeAchievementUnlock(high_score, true)"));
    }

    @Test
    public void achievementRules() {
        ActivityController<MainActivity> app = launch().setup();

        // An id with no mapping is logged and does not block the next.
        Mobile.unlockAchievement("secret");
        Mobile.unlockAchievement("first_win");
        // Two seconds cover two polls: "secret" fails its resource lookup under the name
        // achievement_secret, then first_win is reported.
        runFor(2000);
        assertEquals(1, count("VB", "Missing Play Games resource mapping for achievement_secret"));
        assertEquals(1, count("Mobile", "completeAchievementUnlock(first_win, true)"));

        // A failed unlock is completed false.
        PlayGames.signedIn = false;
        // With the player signed out the unlock fails and is completed false, and Mobile queues
        // the id again for a later poll.
        Mobile.unlockAchievement("high_score");
        runFor(1000);
        assertEquals(1, count("Mobile", "completeAchievementUnlock(high_score, false)"));

        // A result that arrives after destroy is dropped.
        PlayGames.signedIn = true;
        // Steps one task at a time until the retried unlock goes out while signed in ("signedIn=t"
        // matches only "true"), then destroys the activity before its result is delivered.
        while (count("AchievementsClient", "unlockImmediate(" + HIGH_SCORE + ") signedIn=t") == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        app.pause().stop().destroy();
        runFor(5000);
        assertEquals(0, count("Mobile", "completeAchievementUnlock(high_score, true)"));
    }

    // Job 5: publish the safe area.

    @Test
    public void dispatchedInsetsArePublishedAsTheLargestOfTheirSources() {
        MainActivity activity = launch().setup().get();
        // Cleared so the only Mobile call left is the one this dispatch causes.
        ShadowLog.clear();

        // The comment's example (top stable 63, system window 0, cutout safe 80), with a cutout
        // on the left side only and a visible navigation bar on the right.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setVisible(WindowInsets.Type.statusBars(), false)
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 30, 0))
                .setDisplayCutout(new DisplayCutout(Insets.of(40, 80, 40, 0),
                        new Rect(0, 100, 40, 200), new Rect(100, 0, 200, 80), null, null))
                .build());

        // Each edge takes its largest source: top 80 beats the stable 63 and the window's 0, right
        // takes cutout 40 over navigation 30, left takes cutout 40, bottom stays 0; the test
        // expects status edges 40 and 30, a 320 by 470 window, density 1.0 and 48.0.
        assertEquals(Arrays.asList(
                "setViewportInsets(40, 80, 40, 0, 40, 30, 320, 470, 1.0, 48.0)"), calls("Mobile"));
    }

    @Test
    public void nothingIsPublishedBeforeTheFirstLayout() {
        // Create only, so no layout has happened when the insets arrive.
        MainActivity activity = launch().create().get();

        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(
                new WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build());

        assertEquals(0, count("Mobile", "setViewportInsets"));
    }

    // Job 6: follow the app's lifecycle.

    @Test
    public void lifecycleReachesTheNativeSide() {
        ActivityController<MainActivity> app = launch().setup();
        ShadowLog.clear();

        // Passing two tags keeps the interleaving: the native side is expected to hear onSuspend
        // before the view suspends.
        app.pause();
        assertEquals(Arrays.asList("onSuspend()", "suspendGame()"), calls("Mobile", "EbitenView"));
        app.resume();
        // suspendGame from the pause stays in the log, since the log was cleared only once above.
        assertEquals(Arrays.asList("suspendGame()", "resumeGame()"), calls("EbitenView"));
        WindowInsetsController bars = app.get().getWindow().getInsetsController();
        bars.show(BARS);
        // Regaining focus is expected to hide the bars again after they were shown.
        app.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & BARS);
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // TRIM_MEMORY_RUNNING_LOW is passed through as its value, 10.
        assertEquals(1, count("Mobile", "onTrimMemory(10)"));

        app.pause().stop().destroy();
        // After destroy the count must not grow over five seconds, showing the poll stopped.
        long polls = count("Mobile", "nextAchievementUnlock()");
        runFor(5000);
        assertEquals(polls, count("Mobile", "nextAchievementUnlock()"));
    }
}
