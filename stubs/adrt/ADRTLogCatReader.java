/* Stand-in for the log bridge of the IDE the app was written in (a no-op here; see README). */
package adrt;

import android.content.Context;

/** The IDE used it to forward the app's log to its own log view; here it does nothing. */
public final class ADRTLogCatReader {
    private ADRTLogCatReader() {
    }

    public static void onContext(Context context, String idePackageName) {
    }
}
