package app.decoding;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main (UI) thread.
 */
public class MainThreadRunner {

    /**
     * Enqueues the runnable on the main looper. It is never run inline, even when called on the
     * main thread: callers build their reply first and rely on the posted action running after.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
