/*
 * Walks the app's first screens inside one Robolectric test and records each one. start builds the
 * launcher activity and idles, then takes the activity it started next through follow, opens the
 * drawer and fires a menu item. Between steps run lets animations settle, and after each step show
 * prints the texts gathered by collect and renders the decor view to a PNG. show needs a laid-out
 * window, because Bitmap.createBitmap rejects a zero width or height, and it needs an existing
 * target directory for the file.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric: the launcher activity from the manifest, past the
 * splash, then the drawer's Resources item. Prints each screen's texts and saves screenshots
 * under target/. Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher entry, which
        // stops the test on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before show draws them.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(splash, "launch");
        // Idling 600 ms runs the main-looper tasks due in that window, so a delayed start posted
        // by the launch screen has happened before follow asks for it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Activity main = follow(splash);
        show(main, "main");

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(Gravity.START);
        run(main, 1000);
        show(main, "drawer");
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.exhome, 0);
        run(main, 1000);
        show(main, "resource");
    }

    /** Lets time pass as on a device, drawing a frame every 16 ms so that animations advance. */
    private static void run(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // One scratch canvas serves every frame and its pixels are discarded; only the effects of
        // drawing matter.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // For 1000 ms, t runs 0, 16, …, 992, which gives 63 frames covering 1008 ms.
        for (int t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** Creates the activity that the given one started last, as the system would. */
    private static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next queued
        // start; a null here makes the next line fail.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // Each collected text begins with a newline and an indent, so the header line is followed
        // by one text per line.
        System.out.println("== " + name + ": " + activity.getClass().getName() + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts under a
        // gone parent are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
