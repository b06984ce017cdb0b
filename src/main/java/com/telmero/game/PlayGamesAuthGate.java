/*
 * Tracks whether a Play Games sign-in attempt is pending and whether the activity is destroyed;
 * destroy makes every later check report the activity unusable.
 */
package com.telmero.game;

final class PlayGamesAuthGate {
    private boolean inFlight;
    private boolean destroyed;

    synchronized boolean tryStart() {
        if (destroyed || inFlight) {
            return false;
        }
        inFlight = true;
        return true;
    }

    synchronized boolean isInFlight() {
        return inFlight;
    }

    synchronized boolean canContinue() {
        return inFlight && !destroyed;
    }

    synchronized boolean canUseActivity() {
        return !destroyed;
    }

    /**
     * Releases the attempt even after destroy.
     */
    synchronized boolean finishAndCanUseActivity() {
        inFlight = false;
        return !destroyed;
    }

    synchronized void destroy() {
        destroyed = true;
        inFlight = false;
    }
}
