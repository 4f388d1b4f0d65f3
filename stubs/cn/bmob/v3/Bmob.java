/* Stand-in for the Bmob SDK and cloud service: set-up of the local store (local replacement, see README). */
package cn.bmob.v3;

import android.content.Context;

public final class Bmob {
    private Bmob() {
    }

    /** Opens the store in {@code <filesDir>/bmob/<appId>/}; call it once before anything else. */
    public static void initialize(Context context, String appId) {
        LocalStore.init(context, appId);
    }
}
