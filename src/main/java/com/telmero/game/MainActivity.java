/*
 * Hosts the game's EbitenView full screen and forwards lifecycle events, memory pressure and
 * safe-area insets to the native side through Mobile. Before Seq.setContext hands the context to
 * the native side, onCreate exports the cache and files directories as environment variables and
 * writes screen and GPU details into hidden files. It then signs in to Play Games and, once
 * authenticated, polls Mobile once a second for achievement unlocks, reporting one at a time. The
 * playGamesReady and achievementReportInFlight fields and PlayGamesAuthGate share this state, and
 * every callback checks the gate so nothing runs after onDestroy.
 */
package com.telmero.game;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.telmero.mobile.mobile.EbitenView;
import com.telmero.mobile.mobile.Mobile;

import go.Seq;

public class MainActivity extends android.app.Activity {

    private EbitenView ebitenView;
    /**
     * Set to true once sign-in succeeds and never cleared here; it stops repeated sign-in attempts
     * and lets deliverNextAchievement run.
     */
    private boolean playGamesReady;
    /**
     * True from the unlockImmediate call until its completion listener runs, so at most one unlock
     * is reported at a time and poll ticks in between do nothing.
     */
    private boolean achievementReportInFlight;

    private static final String TAG = "VB";

    /**
     * Bound to the main looper, so the poll runs on the UI thread.
     */
    private final Handler achievementHandler = new Handler(Looper.getMainLooper());
    private final PlayGamesAuthGate playGamesAuthGate = new PlayGamesAuthGate();

    /**
     * Each tick delivers at most one achievement, then reschedules itself only while the gate
     * reports the activity usable, so the loop ends after onDestroy.
     */
    private final Runnable achievementPoll = new Runnable() {
        @Override
        public void run() {
            if (!playGamesAuthGate.canUseActivity()) {
                return;
            }
            deliverNextAchievement();
            if (playGamesAuthGate.canUseActivity()) {
                achievementHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: start");

        // Keep the screen on during gameplay
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs before setContentView so the window is already laid out edge to edge when the view
        // is attached.
        configureEdgeToEdge();

        // Expose the app's cache and files directories to the native side.
        try {
            // The overwrite flag is true, so values from an earlier launch in the same process are
            // replaced. If either call throws ErrnoException, the rest of the block is skipped,
            // including both file writes.
            android.system.Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
            android.system.Os.setenv("FILESDIR", getFilesDir().getAbsolutePath(), true);

            // Record screen metrics in a file for the native side.
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            Log.d(TAG, "Screen metrics: " + dm.widthPixels + "x" + dm.heightPixels
                    + " @ " + dm.densityDpi + "dpi");
            // Written as width,height,dpi; for example, a 1080x2400 screen at 420 dpi gives
            // "1080,2400,420". FileWriter truncates the file on each launch.
            java.io.File metricsFile = new java.io.File(getFilesDir(), ".screen_metrics");
            try (java.io.FileWriter fw = new java.io.FileWriter(metricsFile)) {
                fw.write(dm.widthPixels + "," + dm.heightPixels + "," + dm.densityDpi);
            } catch (java.io.IOException e) {
                Log.e(TAG, "Failed to write screen metrics", e);
            }

            // Record GPU hardware identifiers in a file for the native side.
            // Build.SOC_MODEL and Build.SOC_MANUFACTURER need Android 12+.
            String hardware = Build.HARDWARE;
            String board = Build.BOARD;
            // Stays "unknown" below Android 12, where the SoC fields do not exist.
            String socModel = "unknown";
            String socMfr = "unknown";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                socModel = Build.SOC_MODEL;
                socMfr = Build.SOC_MANUFACTURER;
            }
            Log.d(TAG, "GPU info: hw=" + hardware + " board=" + board
                    + " soc=" + socModel + " socMfr=" + socMfr);
            java.io.File gpuFile = new java.io.File(getFilesDir(), ".gpu_info");
            try (java.io.FileWriter fw = new java.io.FileWriter(gpuFile)) {
                // One value per line, in the order hardware, board, SoC model, SoC manufacturer.
                fw.write(hardware + "\n" + board + "\n" + socModel + "\n" + socMfr);
            } catch (java.io.IOException e) {
                Log.e(TAG, "Failed to write GPU info", e);
            }
        } catch (android.system.ErrnoException e) {
            Log.e(TAG, "Failed to set env vars", e);
        }

        Log.d(TAG, "onCreate: calling Seq.setContext (triggers Go init)...");
        // The log marks this as the call that starts Go initialization. It must come after the
        // environment variables and files above, and before the EbitenView is built.
        Seq.setContext(getApplicationContext());
        Log.d(TAG, "onCreate: Seq.setContext done");

        ebitenView = new EbitenView(this);
        Log.d(TAG, "onCreate: EbitenView created");

        setContentView(ebitenView);
        hideSystemUI();
        // Needs ebitenView to be set, because both listeners attach to it.
        installSafeAreaListener();
        Log.d(TAG, "onCreate: setContentView done");

        initializePlayGamesAchievements();
        reportFullyDrawn();
        Log.d(TAG, "onCreate: reportFullyDrawn called");
    }

    /**
     * Runs from onCreate and from onResume while not yet signed in. It first checks for an
     * existing authentication and falls back to an interactive signIn only if that check fails.
     * Every path that passes tryStart ends in one call to finishPlayGamesAuthentication, which
     * clears the in-flight mark, except when the gate is destroyed before signIn.
     */
    private void initializePlayGamesAchievements() {
        if (playGamesReady || playGamesAuthGate.isInFlight()) {
            return;
        }

        // getIdentifier returns 0 when no string resource has this name.
        int appIDResource = getResources().getIdentifier(
                "game_services_project_id",
                "string",
                getPackageName());
        // A value of "0" is treated as "not configured", the same as a missing resource, and no
        // sign-in is attempted.
        if (appIDResource == 0 || "0".equals(getString(appIDResource))) {
            Log.i(TAG, "Play Games achievements disabled: configure game_services_project_id");
            return;
        }
        // Returns false after destroy or while another attempt holds the gate.
        if (!playGamesAuthGate.tryStart()) {
            return;
        }

        try {
            GamesSignInClient client = PlayGames.getGamesSignInClient(this);
            client.isAuthenticated().addOnCompleteListener(authTask -> {
                if (authTask.isSuccessful()
                        && authTask.getResult() != null
                        && authTask.getResult().isAuthenticated()) {
                    finishPlayGamesAuthentication(true, null);
                    return;
                }

                // After onDestroy, the interactive sign-in is skipped; destroy has already cleared
                // the in-flight mark.
                if (!playGamesAuthGate.canContinue()) {
                    return;
                }

                try {
                    PlayGames.getGamesSignInClient(this).signIn()
                            .addOnCompleteListener(signInTask -> {
                                boolean authenticated = signInTask.isSuccessful()
                                        && signInTask.getResult() != null
                                        && signInTask.getResult().isAuthenticated();
                                finishPlayGamesAuthentication(authenticated, signInTask.getException());
                            });
                } catch (RuntimeException signInError) {
                    finishPlayGamesAuthentication(false, signInError);
                }
            });
        } catch (RuntimeException error) {
            finishPlayGamesAuthentication(false, error);
        }
    }

    /**
     * Always clears the in-flight mark, but acts on the result only while the activity is alive.
     * On failure playGamesReady stays false, so the next onResume tries again.
     */
    private void finishPlayGamesAuthentication(boolean authenticated, Exception exception) {
        if (!playGamesAuthGate.finishAndCanUseActivity()) {
            return;
        }
        if (authenticated) {
            enablePlayGamesAchievements();
        } else {
            Log.w(TAG, "Play Games sign-in unavailable", exception);
        }
    }

    private void enablePlayGamesAchievements() {
        if (playGamesReady) {
            return;
        }
        // Set before the poll is posted, so deliverNextAchievement sees it on the first tick.
        playGamesReady = true;
        Mobile.configureAchievementPlatform("Google Play Games", true);
        // Removing first keeps a single poll loop even if this runs more than once.
        achievementHandler.removeCallbacks(achievementPoll);
        achievementHandler.post(achievementPoll);
    }

    /**
     * Takes the next local achievement ID from Mobile, where null or empty means nothing to
     * report. It maps the ID to the string resource "achievement_<id>"; for example, local ID
     * "first_win" looks up achievement_first_win, whose value is the Play Games ID. The outcome is
     * returned to Mobile through completeAchievementUnlock.
     */
    private void deliverNextAchievement() {
        if (!playGamesAuthGate.canUseActivity()
                || !playGamesReady
                || achievementReportInFlight) {
            return;
        }

        String localID = Mobile.nextAchievementUnlock();
        if (localID == null || localID.isEmpty()) {
            return;
        }

        int platformIDResource = getResources().getIdentifier(
                "achievement_" + localID,
                "string",
                getPackageName());
        // With no mapping, only an error is logged and completeAchievementUnlock is not called for
        // this ID.
        if (platformIDResource == 0) {
            Log.e(TAG, "Missing Play Games resource mapping for achievement_" + localID);
            return;
        }
        String platformID = getString(platformIDResource);
        // Set before the asynchronous call, so poll ticks that arrive during the request skip
        // delivery.
        achievementReportInFlight = true;
        PlayGames.getAchievementsClient(this).unlockImmediate(platformID)
                .addOnCompleteListener(unlockTask -> {
                    // After destroy the listener returns without touching Mobile or the in-flight
                    // flag.
                    if (!playGamesAuthGate.canUseActivity()) {
                        return;
                    }
                    // Reports both success and failure, so Mobile learns the result of every
                    // unlock that reached Play Games.
                    Mobile.completeAchievementUnlock(
                            localID,
                            unlockTask.isSuccessful());
                    if (!unlockTask.isSuccessful()) {
                        Log.w(TAG, "Play Games unlock failed for " + localID,
                                unlockTask.getException());
                    }
                    // Cleared last, so the next tick can send the following unlock.
                    achievementReportInFlight = false;
                });
    }

    /**
     * From Android 11 on, the insets controller hides both bars and lets a swipe show them
     * briefly. Older versions use the sticky-immersive flags instead. It is called again on focus
     * gain and on resume, because the system can show the bars again.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    private void configureEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // The cutout mode needs Android 9. The ALWAYS mode exists only from Android 11, so Android
        // 9 and 10 use SHORT_EDGES instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams
                                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else {
                attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams
                                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Insets are published whenever the system dispatches them and after each layout. A change in
     * view size requests a fresh dispatch. The final request triggers the first dispatch.
     */
    private void installSafeAreaListener() {
        ebitenView.setOnApplyWindowInsetsListener((view, insets) -> {
            publishSafeAreaInsets(view, insets);
            return insets;
        });
        ebitenView.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // getRootWindowInsets returns null while the view is not attached to a window.
            WindowInsets insets = view.getRootWindowInsets();
            if (insets != null) {
                publishSafeAreaInsets(view, insets);
            }
            if (right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop) {
                view.requestApplyInsets();
            }
        });
        ebitenView.requestApplyInsets();
    }

    /**
     * Each edge becomes the largest of the stable, system-window, gesture and cutout insets for
     * that side. statusLeft and statusRight track only visible bars plus any side that has a
     * cutout. Example on Android 11+ in landscape: visible bars left 0, bars-and-cutout left 100,
     * gestures left 40, cutout safe left 100 with a left bounding rect gives left 100 and
     * statusLeft 100.
     */
    private void publishSafeAreaInsets(View view, WindowInsets insets) {
        int left = Math.max(
                insets.getStableInsetLeft(),
                insets.getSystemWindowInsetLeft());
        int top = Math.max(
                insets.getStableInsetTop(),
                insets.getSystemWindowInsetTop());
        int right = Math.max(
                insets.getStableInsetRight(),
                insets.getSystemWindowInsetRight());
        int bottom = Math.max(
                insets.getStableInsetBottom(),
                insets.getSystemWindowInsetBottom());
        int statusLeft = insets.getSystemWindowInsetLeft();
        int statusRight = insets.getSystemWindowInsetRight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets visibleBars =
                    insets.getInsets(WindowInsets.Type.systemBars());
            statusLeft = visibleBars.left;
            statusRight = visibleBars.right;
            // Ignoring visibility keeps the hidden system bars counted, so hideSystemUI does not
            // shrink the safe area.
            android.graphics.Insets barsAndCutout =
                    insets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout());
            android.graphics.Insets gestures = insets.getInsets(
                    WindowInsets.Type.systemGestures()
                            | WindowInsets.Type.mandatorySystemGestures());
            left = Math.max(left, Math.max(barsAndCutout.left, gestures.left));
            top = Math.max(top, Math.max(barsAndCutout.top, gestures.top));
            right = Math.max(right, Math.max(barsAndCutout.right, gestures.right));
            bottom = Math.max(bottom, Math.max(barsAndCutout.bottom, gestures.bottom));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.graphics.Insets gestures = insets.getSystemGestureInsets();
            android.graphics.Insets mandatoryGestures =
                    insets.getMandatorySystemGestureInsets();
            left = Math.max(left, Math.max(gestures.left, mandatoryGestures.left));
            top = Math.max(top, Math.max(gestures.top, mandatoryGestures.top));
            right = Math.max(right, Math.max(gestures.right, mandatoryGestures.right));
            bottom = Math.max(bottom, Math.max(gestures.bottom, mandatoryGestures.bottom));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
            android.view.DisplayCutout cutout = insets.getDisplayCutout();
            left = Math.max(left, cutout.getSafeInsetLeft());
            top = Math.max(top, cutout.getSafeInsetTop());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            // Android 10+ exposes a bounding rect per side, so only the side that has a cutout
            // raises its status inset. On Android 9, any cutout raises both sides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!cutout.getBoundingRectLeft().isEmpty()) {
                    statusLeft = Math.max(statusLeft, cutout.getSafeInsetLeft());
                }
                if (!cutout.getBoundingRectRight().isEmpty()) {
                    statusRight = Math.max(statusRight, cutout.getSafeInsetRight());
                }
            } else if (!cutout.getBoundingRects().isEmpty()) {
                statusLeft = Math.max(statusLeft, cutout.getSafeInsetLeft());
                statusRight = Math.max(statusRight, cutout.getSafeInsetRight());
            }
        }

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // Before the first layout the size is 0; publishing is skipped, and the layout listener
        // publishes again once the size is known.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Insets and view size are in pixels; density is passed so the native side can convert
        // them.
        Mobile.setViewportInsets(
                left,
                top,
                right,
                bottom,
                statusLeft,
                statusRight,
                viewWidth,
                viewHeight,
                view.getResources().getDisplayMetrics().density,
                48.0);
    }

    /**
     * Gaining focus again, for example after a dialog or a swipe that shows the bars, re-hides the
     * bars and re-publishes the insets.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged: hasFocus=" + hasFocus);
        if (hasFocus) {
            hideSystemUI();
            if (ebitenView != null) {
                ebitenView.requestApplyInsets();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Notify the native side before the view suspends the game.
        try {
            Mobile.onSuspend();
        } catch (Exception e) {
            Log.e(TAG, "onSuspend error", e);
        }
        if (ebitenView != null) {
            ebitenView.suspendGame();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        hideSystemUI();
        if (ebitenView != null) {
            ebitenView.resumeGame();
            ebitenView.requestApplyInsets();
        }
        // Retries sign-in after an earlier failure, but not while an attempt is pending.
        if (!playGamesReady && !playGamesAuthGate.isInFlight()) {
            initializePlayGamesAchievements();
        }
	}

    @Override
	public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory: level=" + level);
        // Forward the memory-pressure level to the native side.
        try {
            // Exceptions from the bridge are logged and swallowed, so the framework callback
            // completes.
            Mobile.onTrimMemory(level);
        } catch (Exception e) {
            Log.e(TAG, "onTrimMemory bridge error", e);
        }
	}

    @Override
    protected void onDestroy() {
        // Destroying the gate first makes pending sign-in, poll and unlock callbacks return early.
        // Removing the callbacks stops a poll that is already queued.
        playGamesAuthGate.destroy();
        achievementHandler.removeCallbacks(achievementPoll);
        super.onDestroy();
    }
}
