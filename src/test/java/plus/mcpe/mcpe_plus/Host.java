package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app on Robolectric as the system would: starts activities that the app asks for and
 * lets time pass with a frame drawn every 16 ms, so that animations advance.
 */
public final class Host {

    /** Starts the launcher activity from the manifest, past its splash, and returns the next screen. */
    public static Activity launch() {
        return launch(null);
    }

    public static Activity launch(Uri data) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (data != null) intent.setAction(Intent.ACTION_VIEW).setData(data);
        Activity splash = start(intent);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return follow(splash);
    }

    /** Creates and shows the activity that the given one started last. */
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return start(next);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
            run(activity, 300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /**
     * Signs a user up on the backend (password "secret", email name@example.com) and leaves them
     * logged in on this device, as LoginActivity does; a reviewer has isAncessor set.
     */
    public static JavxmlUser logIn(String name, boolean reviewer) {
        JavxmlUser user = new JavxmlUser();
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.signUp(new SaveListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                if (e != null) throw new AssertionError(e);
            }
        });
        ShadowLooper.idleMainLooper();
        user = BmobUser.getCurrentUser(JavxmlUser.class);
        if (reviewer) {
            user.setValue("isAncessor", true);
            user.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e != null) throw new AssertionError(e);
                }
            });
        }
        BmobInstallation installation = BmobInstallation.getCurrentInstallation();
        installation.setValue("userId", user.getObjectId());
        installation.save();
        ShadowLooper.idleMainLooper();
        return BmobUser.getCurrentUser(JavxmlUser.class);
    }

    /** The texts of the visible views, one a line. */
    public static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
