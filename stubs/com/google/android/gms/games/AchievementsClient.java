// Stand-in for Play Games' achievements client (a sign-in service that no registry here serves).
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class AchievementsClient {
    /** Unlocks while the player is signed in, and fails while signed out. */
    public Task<Void> unlockImmediate(String achievementID) {
        Log.d("AchievementsClient", "unlockImmediate(" + achievementID + ") signedIn="
                + PlayGames.signedIn);
        return new Task<>(null, PlayGames.signedIn
                ? null : new IllegalStateException("The player is not signed in"));
    }
}
