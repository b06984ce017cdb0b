// Stand-in for Play Games' achievements client (a sign-in service that no registry here serves).
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
    /** Unlocks while the player is signed in, and fails while signed out. */
    public Task<Void> unlockImmediate(String achievementID) {
        Log.d("AchievementsClient", "unlockImmediate(" + achievementID + ") signedIn="
                + PlayGames.signedIn);
        return PlayGames.signedIn ? Tasks.forResult(null)
                : Tasks.forException(new IllegalStateException("The player is not signed in"));
    }
}
