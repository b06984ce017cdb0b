// Stand-in for Play Games, a sign-in service that no registry here serves. The player starts
// signed out; signedIn and acceptsSignIn say what the player has done and would do.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    public static boolean signedIn;
    public static boolean acceptsSignIn = true;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
