// Stand-in for Play Games' sign-in client (a sign-in service that no registry here serves).
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    private static final String TAG = "GamesSignInClient";

    /** The silent check: answers whether the player is signed in already. */
    public Task<AuthenticationResult> isAuthenticated() {
        Log.d(TAG, "isAuthenticated() = " + PlayGames.signedIn);
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
    }

    /** The interactive sign-in: the player is signed in unless they decline. */
    public Task<AuthenticationResult> signIn() {
        PlayGames.signedIn |= PlayGames.acceptsSignIn;
        Log.d(TAG, "signIn() = " + PlayGames.signedIn);
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
    }
}
