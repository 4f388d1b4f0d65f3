/*
 * Robolectric tests that open each drawer page and check what it shows and does. Most tests go
 * through Host.launch, which runs the splash screen and returns the screen it starts. Host.drawer
 * then opens that screen's drawer, picks an item and returns the activity the pick started. Pages
 * that read installed packages are opened again after ShadowPackageManager is changed, so that
 * they read the new state. The helpers app, isLight and open set up fake packages, read the active
 * theme and launch straight to a page.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import billing.BillingService;
import plus.mcpe.mcpe_plus.utils.BlockLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode lets the frames that Host.run draws every 16 ms render with real bitmaps,
 * so drawer animations advance.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerPagesTest {

    /** A screen that gives DrawerviewActivity its layout. */
    public static class LayoutPage extends DrawerviewActivity {
        @Override
        public int getResId() {
            // Any layout id serves, since the test only looks for a DrawerLayout in the window.
            return R.layout.view_loading;
        }
    }

    @Test
    public void aDrawerviewLayoutGetsTheDrawer() {
        // Host.find walks the whole decor view tree and returns the first DrawerLayout, or null if
        // there is none.
        Activity page = Robolectric.buildActivity(LayoutPage.class).setup().get();
        assertNotNull(Host.find(page.getWindow().getDecorView(), DrawerLayout.class));
    }

    @Test
    public void aboutShowsNameAndVersionAndGoesBack() {
        Activity about = open(R.id.about);
        assertTrue(about instanceof AboutActivity);
        String texts = Host.texts(about);
        // Host.texts puts each visible non-empty text on its own line, so this requires the name
        // line directly followed by the version line.
        assertTrue(texts, texts.contains("MCPE+\n版本 1.0\n"));
        // A home item stands for the toolbar's up arrow, which must finish the screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void studyShowsTheHelpAndIsReopenedAfterRestart() {
        StudyActivity study = (StudyActivity) open(R.id.study);
        assertEquals("file:///android_asset/pack_creator_help.html", shadowOf((android.webkit.WebView) study.findViewById(R.id.web)).getLastLoadedUrl());
        // The drawer must mark Study as the current page.
        assertEquals(R.id.study, study.mNavigationView.getCheckedItem().getItemId());
        // The toolbar title is the first visible text, so the text starts with the page name.
        assertTrue(Host.texts(study).startsWith("学习\n"));
        // The toolbar's button opens the drawer.
        ViewGroup toolbar = (ViewGroup) study.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is one of its ImageButton children, so every such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // 500 ms of frames lets the drawer's opening animation finish before isDrawerOpen is read.
        Host.run(study, 500);
        assertTrue(study.drawerLayout.isDrawerOpen(Gravity.START));

        // A fresh launch must now have the splash start StudyActivity, the page opened last.
        assertTrue(Host.launch() instanceof StudyActivity);
    }

    @Test
    public void themeSwitchRecreatesEveryOpenScreenInIt() {
        Activity settings = open(R.id.settings);
        assertTrue(isLight(settings));
        settings.findViewById(R.id.theme_dark).performClick();
        Host.run(settings, 300);
        // Picking dark stores 1 under "theme" in the "options" preferences.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).getInt("theme", 0));
        List<Class<?>> open = new ArrayList<>();
        for (Activity activity : MainApplication.getInstance().getActivities()) {
            // Screens replaced by the restart stay in the list while finishing, so only live ones
            // are checked.
            if (activity.isFinishing()) continue;
            open.add(activity.getClass());
            assertFalse(activity.getClass().getSimpleName(), isLight(activity));
            // The old settings instance must have been replaced, not just restyled.
            assertTrue(activity != settings);
        }
        assertTrue(open.toString(), open.contains(MainActivity.class) && open.contains(SettingsActivity.class));
        // The new screen shows the choice.
        for (Activity activity : MainApplication.getInstance().getActivities())
            if (activity instanceof SettingsActivity && !activity.isFinishing())
                assertEquals(R.id.theme_dark, ((android.widget.RadioGroup) activity.findViewById(R.id.themes)).getCheckedRadioButtonId());
        // A screen opened later takes the theme too; switching back from there leaves the
        // screens that the restart closed alone.
        MainActivity again = (MainActivity) Host.launch();
        assertFalse(isLight(again));
        // The settings screen is opened from the new main screen, so the light theme is chosen
        // there rather than on the recreated screens.
        Host.drawer(again, R.id.settings).findViewById(R.id.theme_light).performClick();
        Host.run(again, 300);
        // Every live screen, including those created in dark, must be light again.
        for (Activity activity : MainApplication.getInstance().getActivities())
            if (!activity.isFinishing()) assertTrue(isLight(activity));
    }

    @Test
    public void pluginsOfTheHostAreListedAndStarted() {
        Host.logIn("steve", false);
        MainActivity main = (MainActivity) Host.launch();
        // With no plugin package installed, the page shows its empty message.
        Activity none = Host.drawer(main, R.id.plugin);
        assertTrue(Host.texts(none).contains("没有安装插件"));
        // Finishing this page does not affect Host.drawer, which reads main's queue of started
        // activities.
        none.finish();

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo plugin = app("com.example.maptool", "地图工具");
        // Description resource 1 is mapped to a string in this package, so the page can load the
        // description.
        plugin.applicationInfo.descriptionRes = 1;
        pm.addStringResource("com.example.maptool", 1, "一键生成地图");
        pm.installPackage(plugin);
        pm.addActivityIfNotPresent(new ComponentName("com.example.maptool", "com.example.maptool.PluginEntry"));
        // The action "plus.mcpe.mcpe_plus" on this entry activity is what makes the package a
        // plugin.
        pm.addIntentFilterForActivity(new ComponentName("com.example.maptool", "com.example.maptool.PluginEntry"), new IntentFilter("plus.mcpe.mcpe_plus"));
        // An app answering another action is no plugin.
        pm.installPackage(app("com.example.other", "其他"));
        pm.addActivityIfNotPresent(new ComponentName("com.example.other", "com.example.other.Main"));
        pm.addIntentFilterForActivity(new ComponentName("com.example.other", "com.example.other.Main"), new IntentFilter("com.example.other"));

        // The page is opened again so that it queries the changed package manager.
        Activity plugins = Host.drawer(main, R.id.plugin);
        String texts = Host.texts(plugins);
        // Each row shows the label, the description and the package name, in that order.
        assertTrue(texts, texts.contains("地图工具\n一键生成地图\ncom.example.maptool\n"));
        assertFalse(texts, texts.contains("其他") || texts.contains("没有安装插件"));
        ListView list = (ListView) plugins.findViewById(R.id.plugins);
        // Only one row is shown, so the app with the other action is left out.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(plugins).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.maptool", "com.example.maptool.PluginEntry"), started.getComponent());
    }

    @Test
    public void payReportsUnpaid() {
        Activity pay = open(R.id.pay);
        assertTrue(Host.texts(pay).contains("捐助 5 元"));
        assertFalse(Host.texts(pay).contains("支付未完成"));
        pay.findViewById(R.id.pay).performClick();
        // Idling the main looper runs whatever the pay click posted before the text is read again.
        ShadowLooper.idleMainLooper();
        assertTrue(Host.texts(pay).contains("支付未完成"));
    }

    /** A billing service that answers paid, for the page's other branch. */
    @Implements(BillingService.class)
    public static class PaidBilling {
        @Implementation
        public static void pay(Activity activity, int amount, BillingService.PayListener listener) {
            // The listener is answered at once, so the test reads the text without idling the
            // looper.
            listener.done(true);
        }
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void payThanksWhenPaid() {
        Activity pay = open(R.id.pay);
        pay.findViewById(R.id.pay).performClick();
        String texts = Host.texts(pay);
        assertTrue(texts, texts.contains("感谢你的捐助！") && !texts.contains("支付未完成"));
    }

    @Test
    public void noBlockLauncherShowsWhatIsInstalledAndStartsTheGame() {
        MainActivity main = (MainActivity) Host.launch();
        Activity page = Host.drawer(main, R.id.noblock);
        // With nothing installed, all three status lines show the not-installed text.
        assertTrue(Host.texts(page).contains("BlockLauncher：未安装\nBlockLauncher Pro：未安装\nMinecraft PE：未安装\n"));
        // The queue is cleared so that the null check below sees only what the tap started.
        shadowOf(page).clearNextStartedActivities();
        // Host.tap finds the view with exactly this text and clicks its nearest ancestor that has
        // a click listener.
        assertTrue(Host.tap(page.getWindow().getDecorView(), "启动 Minecraft PE"));
        assertEquals("未安装 Minecraft PE", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        page.finish();

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(app(BlockLauncher.LAUNCHER_PRO, "BlockLauncher Pro"));
        pm.installPackage(app(BlockLauncher.MCPE, "Minecraft"));
        ComponentName game = new ComponentName(BlockLauncher.MCPE, "com.mojang.minecraftpe.MainActivity");
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter gives the game package an activity that the package manager
        // can resolve as launchable.
        pm.addIntentFilterForActivity(game, launcher);

        page = Host.drawer(main, R.id.noblock);
        assertTrue(Host.texts(page).contains("BlockLauncher：未安装\nBlockLauncher Pro：已安装\nMinecraft PE：已安装\n"));
        assertTrue(Host.tap(page.getWindow().getDecorView(), "启动 Minecraft PE"));
        // The tap must start the game's registered activity.
        assertEquals(game, shadowOf(page).getNextStartedActivity().getComponent());
    }

    private static PackageInfo app(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel lets the label load without any package resources.
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        // A theme without the attribute counts as not light; otherwise a nonzero boolean value
        // means light.
        return activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
    }

    /** Starts the app and picks the item in the drawer; returns the screen it opens. */
    private static Activity open(int item) {
        // Each call starts a new splash-to-main chain before picking the item.
        return Host.drawer(Host.launch(), item);
    }
}
