package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.view.BaseDataView;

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
        signUp(name, "secret");
        JavxmlUser user = BmobUser.getCurrentUser(JavxmlUser.class);
        if (reviewer) {
            user.setValue("isAncessor", true);
            user.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e != null) throw new AssertionError(e);
                }
            });
        }
        onDeviceOf(user);
        return BmobUser.getCurrentUser(JavxmlUser.class);
    }

    /** Signs a user up on the backend (email name@example.com); they are then logged in here. */
    public static JavxmlUser signUp(String name, String password) {
        JavxmlUser user = new JavxmlUser();
        user.setUsername(name);
        user.setPassword(password);
        user.setEmail(name + "@example.com");
        user.signUp(new SaveListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                if (e != null) throw new AssertionError(e);
            }
        });
        ShadowLooper.idleMainLooper();
        return user;
    }

    /** This device's installation belongs to the user, so pushes to them arrive here. */
    public static void onDeviceOf(JavxmlUser user) {
        BmobInstallation installation = BmobInstallation.getCurrentInstallation();
        installation.setValue("userId", user.getObjectId());
        installation.save();
        ShadowLooper.idleMainLooper();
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

    /** Opens the drawer and picks the item; returns the screen it opens (Resources stays in MainActivity). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T drawer(Activity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
        run(main, 500);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        run(main, 1000);
        return item == R.id.exhome && main.getClass() == MainActivity.class ? (T) main : follow(main);
    }

    /** Picks Resources in the drawer; another main screen than MainActivity hands over to it. */
    public static MainActivity openResources(Activity main) {
        return main.getClass() == MainActivity.class ? drawer(main, R.id.exhome) : openResources(drawer(main, R.id.exhome));
    }

    /** The list on the page the screen's ViewPager shows. */
    public static BaseDataView<?> shownList(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return find(pager.getChildAt(i), BaseDataView.class);
        throw new AssertionError("no page shown");
    }

    /** Taps a toolbar menu item; whether the screen handled it. */
    public static boolean menu(Activity activity, int id) {
        run(activity, 100);
        boolean handled = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        run(activity, 300);
        return handled;
    }

    /** Clicks the clickable view that holds the text; false if there is none. */
    public static boolean tap(View root, String text) {
        TextView view = findText(root, text);
        if (view == null) return false;
        View v = view;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        return true;
    }

    private static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static <V> List<V> all(View view, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    public static <V> V find(View view, Class<V> type) {
        List<V> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static File file(String name, byte[] content) throws Exception {
        return Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), content).toFile();
    }

    public static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores the file in the backend's files and returns its URL. */
    public static String upload(File file) {
        AtomicReference<String> url = new AtomicReference<>();
        BmobFile.uploadBatch(new String[]{file.getPath()}, new UploadBatchListener() {
            public void onSuccess(List<BmobFile> files, List<String> urls) { url.set(urls.get(0)); }
            public void onProgress(int index, int percent, int total, int totalPercent) { }
            public void onError(int code, String message) { throw new AssertionError(message); }
        });
        ShadowLooper.idleMainLooper();
        return url.get();
    }

    /** The rows of a table. */
    public static JSONArray rows(String table) {
        AtomicReference<JSONArray> rows = new AtomicReference<>();
        new BmobQuery<>(table).setLimit(1000).findObjectsByTable(new QueryListener<JSONArray>() {
            public void done(JSONArray result, BmobException e) { rows.set(result); }
        });
        ShadowLooper.idleMainLooper();
        return rows.get();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets time pass until the condition holds, for work done on worker threads. */
    public static void waitUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
