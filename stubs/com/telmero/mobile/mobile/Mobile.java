// Stand-in for the bridge of the game's native library (its Go side is not in this repository).
// It keeps the game's queue of achievement unlocks and logs every call with its arguments.
package com.telmero.mobile.mobile;

import android.util.Log;

import java.util.ArrayDeque;

public final class Mobile {
    private static final String TAG = "Mobile";
    private static final ArrayDeque<String> achievementQueue = new ArrayDeque<>();

    private Mobile() {
    }

    /** Queues a local achievement id, as the game does when the player earns it. */
    public static synchronized void unlockAchievement(String localID) {
        Log.d(TAG, "unlockAchievement(" + localID + ")");
        achievementQueue.add(localID);
    }

    /** Removes and returns the oldest queued local id, or "" when none is queued. */
    public static synchronized String nextAchievementUnlock() {
        String localID = achievementQueue.isEmpty() ? "" : achievementQueue.remove();
        Log.d(TAG, "nextAchievementUnlock() = " + localID);
        return localID;
    }

    /** A reported id is done; one that failed is queued again for a later try. */
    public static synchronized void completeAchievementUnlock(String localID, boolean reported) {
        Log.d(TAG, "completeAchievementUnlock(" + localID + ", " + reported + ")");
        if (!reported) {
            achievementQueue.add(localID);
        }
    }

    public static void configureAchievementPlatform(String name, boolean available) {
        Log.d(TAG, "configureAchievementPlatform(" + name + ", " + available + ")");
    }

    public static void setViewportInsets(long left, long top, long right, long bottom,
            long statusLeft, long statusRight, long width, long height, double density,
            double minTouchTarget) {
        Log.d(TAG, "setViewportInsets(" + left + ", " + top + ", " + right + ", " + bottom + ", "
                + statusLeft + ", " + statusRight + ", " + width + ", " + height + ", "
                + density + ", " + minTouchTarget + ")");
    }

    public static void onSuspend() {
        Log.d(TAG, "onSuspend()");
    }

    public static void onTrimMemory(long level) {
        Log.d(TAG, "onTrimMemory(" + level + ")");
    }
}
