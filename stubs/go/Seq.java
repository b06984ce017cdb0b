// Stand-in for gomobile's go.Seq from the game's native library (its Go side is not in this
// repository). It keeps the context, as the Go runtime's start would.
package go;

import android.content.Context;
import android.util.Log;

public final class Seq {
    private static Context context;

    private Seq() {
    }

    public static void setContext(Context appContext) {
        Log.d("Seq", "setContext(" + appContext + ")");
        context = appContext;
    }
}
