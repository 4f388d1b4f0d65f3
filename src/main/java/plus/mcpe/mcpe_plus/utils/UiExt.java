package plus.mcpe.mcpe_plus.utils;

import android.content.res.Resources;

import plus.mcpe.mcpe_plus.MainApplication;

/**
 * Screen measures shared by the screens that draw under the status bar.
 */
public class UiExt {

    public static int getStatusBarHeight() {
        Resources resources = MainApplication.getInstance().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
