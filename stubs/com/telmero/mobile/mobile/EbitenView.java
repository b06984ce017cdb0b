// Stand-in for the game view of the game's native library (its Go side is not in this
// repository): a plain View that logs what the activity asks of the game.
package com.telmero.mobile.mobile;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class EbitenView extends View {
    private static final String TAG = "EbitenView";

    public EbitenView(Context context) {
        super(context);
    }

    public void suspendGame() {
        Log.d(TAG, "suspendGame()");
    }

    public void resumeGame() {
        Log.d(TAG, "resumeGame()");
    }
}
